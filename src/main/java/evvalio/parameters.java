package evvalio;

import org.bouncycastle.cms.CMSEnvelopedDataGenerator;

/**
 * 
 * Parametri della cifra.
 *
 */
public class parameters {

	/**
	 * Dimensione dei buffer e dei blocchi di copia della cifra in streaming.
	 */
	public static final int PAR_STREAMBUFFERSIZE = 8192;

	/**
	 * Algoritmo di cifra del contenuto usato dalla cifra in memoria.
	 */
	public static final String PAR_ENCRYPTION_ALG = CMSEnvelopedDataGenerator.AES256_CBC;
}
