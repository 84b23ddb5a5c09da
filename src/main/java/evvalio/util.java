package evvalio;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * 
 * Classe di utilita' per gli stream.
 *
 */
public class util {

	/**
	 * Copia lo stream di origine nello stream destinazione a blocchi e chiude
	 * la destinazione al termine.
	 * 
	 * @param in	InputStream di origine
	 * @param out	OutputStream destinazione, chiuso al termine della copia
	 * @param bufferSize	dimensione del blocco di copia
	 * 
	 * @throws Exception
	 */
	public static void fromInToOut(InputStream in, OutputStream out, int bufferSize) throws Exception {
		byte[] buffer = new byte[bufferSize];
		int read;
		while ((read = in.read(buffer)) != -1) {
			out.write(buffer, 0, read);
		}
		out.close();
	}

	/**
	 * Legge lo stream fino alla fine e ne restituisce i byte.
	 * 
	 * @param is	InputStream di origine
	 * @param initialSize	dimensione iniziale del buffer (0 se non nota)
	 * @return i byte letti
	 * 
	 * @throws Exception
	 */
	public static byte[] getBytesFromIs(InputStream is, int initialSize) throws Exception {
		ByteArrayOutputStream bos = new ByteArrayOutputStream(initialSize);
		fromInToOut(is, bos, parameters.PAR_STREAMBUFFERSIZE);
		return bos.toByteArray();
	}
}
