package evvalio;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

/**
 * 
 * Classe di utilita' per i certificati.
 *
 */
public class CertificateUtils {

	/**
	 * Converte i certificati in formato PEM in oggetti X509Certificate, nello stesso ordine.
	 * 
	 * @param certificates	elenco di certificati in formato PEM
	 * @return i certificati convertiti
	 * 
	 * @throws Exception se una stringa non e' un certificato
	 */
	public static X509Certificate[] mkCertificates(String[] certificates) throws Exception {
		CertificateFactory factory = CertificateFactory.getInstance("X.509");
		X509Certificate[] ret = new X509Certificate[certificates.length];
		for (int i = 0; i < certificates.length; i++) {
			ret[i] = (X509Certificate) factory.generateCertificate(
					new ByteArrayInputStream(certificates[i].getBytes(StandardCharsets.US_ASCII)));
		}
		return ret;
	}
}
