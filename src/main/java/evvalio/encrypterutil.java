/*
 * Encrypts bytes, streams or files into CMS enveloped data for one or more X.509 recipient
 * certificates, using the Bouncy Castle provider named "BC". There are two paths. The in-memory
 * path reads the whole input, builds a CMSEnvelopedDataGenerator and writes the encoded result.
 * The streaming path wraps the output in a CMSEnvelopedDataStreamGenerator opened with AES-256-CBC
 * and copies the input through it in chunks. Both generator builders keep only non-null
 * certificates whose key usage allows key encipherment or is absent, and they throw if none remain. The
 * file-name and String[] overloads open files or convert certificates, then delegate to these two
 * paths.
 */
package evvalio;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.cert.X509Certificate;

import org.bouncycastle.cms.CMSEnvelopedData;
import org.bouncycastle.cms.CMSEnvelopedDataGenerator;
import org.bouncycastle.cms.CMSEnvelopedDataStreamGenerator;
import org.bouncycastle.cms.CMSProcessable;
import org.bouncycastle.cms.CMSProcessableByteArray;

/**
 * 
 * Classe di gestione cifra (con certificato).
 *
 */
public class encrypterutil {
	
	/**
	 * Static, so one value is shared by every caller in the JVM, and each call to setVaultEncrypt
	 * replaces it for all of them.
	 */
	static Vault _vault_encrypt=null;
	public static String providerName = ""; 
	/**
	 * Esegue l'inizializzazione del vault per l'accesso ad un certificato.
	 * 
	 * @param vault un oggetto Vault
	 */
	public static void setVaultEncrypt(Vault vault) {
		_vault_encrypt = vault;
	}

	/**
	 * Cifra il contenuto del file indicato e lo salva nel file destinazione, con
	 * i certificati indicati. Esegue la lettura e la scrittura dei file in modo piu lento ma
	 * piu compatibile con i file molto grandi.
	 * 
	 * @param inputFileFullName	il nome completo del file da cifrare
	 * @param outputFileFullName	il nome completo del file (anche non preesistente che si desidera come destinazione)
	 * @param pCertificates	elenco di certificati da utilizzare
	 * 
	 * @throws Exception
	 */
	public static void stream_encrypt(String inputFileFullName, String outputFileFullName, X509Certificate[] pCertificates) throws Exception {
		// Streaming variant: the inner call wraps these streams in buffered streams and closes the
		// wrappers, which also closes these file streams before the close calls below run.
		FileInputStream fis = new FileInputStream(inputFileFullName);
		FileOutputStream fos = null;
		try {
			fos = new FileOutputStream(outputFileFullName);
			stream_encrypt(fis, fos, pCertificates);
		} finally {
			fis.close();
			if (fos != null)	fos.close();
		}
		return ;  
	}

	/**
	 * Cifra il contenuto del file indicato e lo salva nel file destinazione, con
	 * i certificati indicati.
	 * 
	 * @param inputFileFullName	il nome completo del file da cifrare
	 * @param outputFileFullName	il nome completo del file (anche non preesistente che si desidera come destinazione)
	 * @param pCertificates	elenco di certificati da utilizzare
	 * 
	 * @throws Exception
	 */
	public static void encrypt(String inputFileFullName, String outputFileFullName, X509Certificate[] pCertificates) throws Exception {
		// In-memory variant: the whole file is read into a byte array before encryption, so memory
		// use grows with file size; the inner call does not close fis or fos, so these close calls
		// are what release them, also when the encryption throws.
		FileInputStream fis = new FileInputStream(inputFileFullName);
		FileOutputStream fos = null;
		try {
			fos = new FileOutputStream(outputFileFullName);
			encrypt(fis, fos, pCertificates);
		} finally {
			fis.close();
			if (fos != null)	fos.close();
		}
		return ;  
	}

	/**
	 * Cifra il contenuto specificato con i certificati indicati.
	 * 
	 * @param byteToEncrypt	byte che si desidera cifrare
	 * @param pCertificates	elenco di certificati da utilizzare
	 * 
	 * @throws Exception
	 */
	public static byte[] encrypt(byte[] byteToEncrypt, X509Certificate[] pCertificates) throws Exception {
		// Builds a generator holding only the certificates usable for key encipherment, then
		// returns the complete encoded CMS structure as bytes.
		return encrypt(byteToEncrypt,getCMSEnvelopedDataGenerator(pCertificates));
	}	

	/**
	 * Cifra il contenuto specificato con i certificati indicati.
	 * 
	 * @param byteToEncrypt	byte che si desidera cifrare
	 * @param certificates	elenco di certificati da utilizzare
	 * 
	 * @throws Exception
	 */
	public static byte[] encrypt(byte[] byteToEncrypt, String[] certificates) throws Exception {
		// The certificates arrive as strings and CertificateUtils.mkCertificates turns them into
		// X509Certificate objects before the same path runs.
		return encrypt(byteToEncrypt,getCMSEnvelopedDataGenerator(CertificateUtils.mkCertificates(certificates)));
	}	


	/**
	 * Cifra il contenuto del file indicato e lo salva nel file destinazione, con
	 * i certificati indicati. Esegue la lettura e la scrittura dei file in modo piu lento ma
	 * piu compatibile con i file molto grandi.
	 * 
	 * @param inputFileFullName	il nome completo del file da cifrare
	 * @param outputFileFullName	il nome completo del file (anche non preesistente che si desidera come destinazione)
	 * @param certificates	elenco di certificati da utilizzare
	 * 
	 * @throws Exception
	 */
	public static void stream_encrypt(String inputFileFullName, String outputFileFullName, String[] certificates) throws Exception {
		// Converting first means a bad certificate fails before the output file is opened, so that
		// file is not created or truncated.
		X509Certificate[] pCertificates = CertificateUtils.mkCertificates(certificates);
		
		FileInputStream fis= null;
		FileOutputStream fos = null;
		try {
			fis = new FileInputStream(inputFileFullName);
			fos = new FileOutputStream(outputFileFullName);
			stream_encrypt(fis, fos, pCertificates);
		} finally {
			// The output is closed before the input, and each close has its own try, so a failing
			// close neither stops the other nor replaces an exception thrown by the encryption.
			try {
				if (fos != null)	fos.close();
			} catch (Exception e) {};
			try {
				if (fis != null)	fis.close();
			} catch (Exception e) {};
		} 
		return ;  
	}


	/**
	 * Cifra il contenuto dello stream indicato e lo scrive nello stream destinazione, con
	 * i certificati indicati. Esegue la lettura e la scrittura in modo piu lento ma
	 * piu compatibile con i file molto grandi.
	 * 
	 * @param fis	InputStream di origine
	 * @param fos	OutputStream destinazione
	 * @param pCertificates	elenco di certificati da utilizzare
	 * 
	 * @throws Exception
	 */
	public static void stream_encrypt(InputStream fis, OutputStream fos, X509Certificate[] pCertificates) throws Exception {
		OutputStream bos = null; 
		InputStream bfis = null;
		try {
			// Both buffers use parameters.PAR_STREAMBUFFERSIZE, which is also the copy chunk size
			// passed below.
			bfis = new BufferedInputStream(fis, parameters.PAR_STREAMBUFFERSIZE);
			bos = new BufferedOutputStream(fos,parameters.PAR_STREAMBUFFERSIZE);
			// open returns an OutputStream that encrypts everything written to it into bos with
			// AES-256-CBC; this fixed algorithm can differ from parameters.PAR_ENCRYPTION_ALG,
			// which the in-memory path uses.
			util.fromInToOut(bfis, getCMSEnvelopedDataStreamGenerator(pCertificates).open(bos, CMSEnvelopedDataGenerator.AES256_CBC, "BC"),parameters.PAR_STREAMBUFFERSIZE);
			// Flushing here, not in the close below, lets a failed write of the buffered
			// ciphertext reach the caller.
			bos.flush();
		} finally {
			try {
				// Closing the wrappers closes the caller's streams too.
				if (bfis != null)	bfis.close();
			} catch (Exception e) {};
			try {
				if (bos != null)	bos.close();
			} catch (Exception e) {};
		} 
	}

	/**
	 * Cifra il contenuto dello stream indicato e lo scrive nello stream destinazione, con
	 * i certificati indicati. Il contenuto viene letto interamente in memoria.
	 * 
	 * @param fis	InputStream di origine
	 * @param fos	OutputStream destinazione
	 * @param pCertificates	elenco di certificati da utilizzare
	 * 
	 * @throws Exception
	 */
	public static void encrypt(InputStream fis, OutputStream fos, X509Certificate[] pCertificates) throws Exception {
		// The generator is built before any input is read, so unsuitable certificates fail without
		// consuming the stream.
		CMSEnvelopedDataGenerator cmsEnvelopedDataGenerator = getCMSEnvelopedDataGenerator(pCertificates);
		byte[] byteToEncrypt = null;
		try {
			// Any read failure is rethrown as a new Exception that carries only this message.
			byteToEncrypt = util.getBytesFromIs(fis,0);
		} catch (Exception e) {
			throw new Exception("Errore lettura byte da cifrare");
		}
		byte[] encBytes =  encrypt(byteToEncrypt, cmsEnvelopedDataGenerator);
		try {
			// Neither stream is closed here; the caller owns fis and fos.
			fos.write(encBytes);
		} catch (Exception e) {
			throw new Exception("Errore scrittura dati cifrati");
		}
	}
	
	
	
	
	
	/**
	 * Restituisce un generatore CMS in streaming con, come destinatari, i certificati
	 * adatti alla cifra.
	 * 
	 * @param certificates elenco di certificati da utilizzare
	 * @return il generatore CMS in streaming
	 * @throws Exception se nessun certificato e' adatto alla cifra
	 */
	public static CMSEnvelopedDataStreamGenerator getCMSEnvelopedDataStreamGenerator(X509Certificate[] certificates) throws Exception{
		CMSEnvelopedDataStreamGenerator dataStreamGenerator = new CMSEnvelopedDataStreamGenerator();
		int usableCertsNum = 0;
		// Example: for [null, A with keyEncipherment, B without], index 0 is skipped, A is added,
		// B is logged and ignored, and usableCertsNum ends at 1, so no exception is thrown.
		for (int g = 0; g < certificates.length; g++){
			if (certificates[g] == null )
				continue;
			boolean[] keyUsageArray = certificates[g].getKeyUsage();	//controllo la cifra (keyEncipherment)
			String certName = certificates[g].getSubjectDN().getName();
			// Index 2 of the X.509 key usage bit array is keyEncipherment, which a key-transport
			// recipient needs so the content key can be wrapped with its public key; a certificate
			// without the key usage extension (null array) does not restrict its key.
			if (keyUsageArray == null || keyUsageArray[2] == true){
				utils.writeLog2("cifra in corso per il certificato: "+certName);
				dataStreamGenerator.addKeyTransRecipient(certificates[g]);
				usableCertsNum ++;
			} else {
				utils.writeLog2("Certificato non adeguato per la cifra");
			}
		}
		// An empty array, an array of only nulls, or an array with no keyEncipherment certificate
		// leaves the count at 0 and lands here.
		if (usableCertsNum == 0)
			throw new Exception("I certificati specificati non sono adeguati per la cifra");
		return dataStreamGenerator;
	}
		
	/**
	 * restituisce un oggetto in grado di eseguire anche su array di certificati.						
	 * 
	 * @param certificates elenco di certificati da utilizzare
	 * @return l'oggetto 
	 * @throws Exception se nessun certificato e' adatto alla cifra
	 */
	public static CMSEnvelopedDataGenerator getCMSEnvelopedDataGenerator(X509Certificate[] certificates) throws Exception{
		// Applies the same recipient filtering as the stream builder, but to the in-memory
		// generator; changes to one loop should be mirrored in the other so both paths accept the
		// same certificates.
		CMSEnvelopedDataGenerator dataGenerator = new CMSEnvelopedDataGenerator();
		int usableCertsNum = 0;
		for (int g = 0; g < certificates.length; g++){
			if (certificates[g] == null )
				continue;
			 boolean[] keyUsageArray = certificates[g].getKeyUsage();		//controllo il tipo di certificato X509 (keyEncipherment)
			 String certName = certificates[g].getSubjectDN().getName();
			 if (keyUsageArray == null || keyUsageArray[2] == true){
				 utils.writeLog2("cifra in corso per il certificato: "+certName);
				 dataGenerator.addKeyTransRecipient(certificates[g]);
				 usableCertsNum ++;
			 } else {
				 utils.writeLog2("Certificato non adeguato per la cifra");
			 }
		 }
		if (usableCertsNum == 0)
			throw new Exception("I certificati specificati non sono adeguati per la cifra");		
		return dataGenerator;
	}
	
	/**
	 * cifra l'array di bytes con l'oggetto dataGenerator specificato.
	 * 
	 * @param byteToEncrypt l'array di byte da cifrare
	 * @param dataGenerator l'oggetto che contiene anche la chiave pubblica
	 * @return encApp[] contenente i bytes cifrati
	 * @throws Exception 
	 */
	public static byte[] encrypt(byte[] byteToEncrypt, CMSEnvelopedDataGenerator dataGenerator) throws Exception {
		byte[] encApp = null;		
		CMSEnvelopedData ed = null;
		CMSProcessable msg = new CMSProcessableByteArray(byteToEncrypt);
		// Encrypts the content with parameters.PAR_ENCRYPTION_ALG and wraps the content key once
		// for each recipient added to dataGenerator; the "BC" provider must be registered or this
		// call fails.
		ed = dataGenerator.generate(msg, parameters.PAR_ENCRYPTION_ALG, "BC");
		encApp = ed.getEncoded();
		return encApp;
	}	
	

	/**
	 * Cifra il contenuto del file indicato e lo salva nel file destinazione, con
	 * i certificati indicati.
	 * 
	 * @param inputFileFullName	il nome completo del file da cifrare
	 * @param outputFileFullName	il nome completo del file (anche non preesistente che si desidera come destinazione)
	 * @param certificates	elenco di certificati da utilizzare
	 * 
	 * @throws Exception
	 */
	public static void encrypt(String inputFileFullName, String outputFileFullName, String [] certificates) throws Exception {
		// Converts the certificate strings, then takes the in-memory file path, so the whole file
		// is held in memory.
		encrypt(inputFileFullName, outputFileFullName, CertificateUtils.mkCertificates(certificates));
		return ;  
	}
}
