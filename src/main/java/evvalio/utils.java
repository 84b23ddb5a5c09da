package evvalio;

import java.util.logging.Logger;

/**
 * 
 * Classe di utilita' per il log.
 *
 */
public class utils {

	private static final Logger LOG = Logger.getLogger("evvalio");

	/**
	 * Scrive il messaggio come una riga di log.
	 * 
	 * @param message	il messaggio
	 */
	public static void writeLog2(String message) {
		LOG.info(message);
	}
}
