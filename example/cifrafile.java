import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.Security;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

import evvalio.encrypterutil;

/**
 * 
 * Esempio: cifra un file per uno o piu certificati PEM.
 * Uso: cifrafile FILE_DA_CIFRARE FILE_CIFRATO CERTIFICATO.pem [CERTIFICATO.pem ...]
 *
 */
public class cifrafile {

	public static void main(String[] args) throws Exception {
		Security.addProvider(new BouncyCastleProvider());
		String[] certificates = new String[args.length - 2];
		for (int i = 2; i < args.length; i++) {
			certificates[i - 2] = new String(Files.readAllBytes(Paths.get(args[i])), StandardCharsets.US_ASCII);
		}
		encrypterutil.stream_encrypt(args[0], args[1], certificates);
	}
}
