/*
 * Checks that each encrypterutil entry point produces CMS enveloped data that the chosen
 * recipients can open with their private keys, for byte arrays, file paths, streams and prebuilt
 * generators, with both certificate objects and PEM strings. Four self-signed RSA certificates and
 * their key pairs are built once before any test and shared read-only by index, so keys[i] always
 * opens what certs[i] received. Further tests cover which certificates the generator builders keep
 * or reject, and what happens when a PEM string, input stream or output stream fails.
 */
package evvalio;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Security;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.Date;
import java.util.Random;

import javax.security.auth.x500.X500Principal;

import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.asn1.x509.X509Extensions;
import org.bouncycastle.cms.CMSEnvelopedData;
import org.bouncycastle.cms.CMSEnvelopedDataGenerator;
import org.bouncycastle.cms.jcajce.JceKeyTransRecipientId;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.x509.X509V3CertificateGenerator;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.function.ThrowingRunnable;
import org.junit.rules.TemporaryFolder;

public class encrypterutilTest {

	/**
	 * Built with the platform default charset, but every check compares raw bytes, so the charset
	 * does not affect the results.
	 */
	static final byte[] DATA = "contenuto da cifrare".getBytes();
	/**
	 * Exact message expected when no usable recipient certificate is left; assertNotUsable
	 * compares against it.
	 */
	static final String NOT_USABLE = "I certificati specificati non sono adeguati per la cifra";
	// certs[0] and certs[1] allow keyEncipherment, certs[2] only digitalSignature, certs[3] has no key usage
	static KeyPair[] keys = new KeyPair[4];
	/**
	 * Filled only by makeCertificates; index i pairs with keys[i], which decrypt relies on.
	 */
	static X509Certificate[] certs = new X509Certificate[4];

	/**
	 * Gives each test a fresh directory, so tests can reuse the names out1, out2 and out without
	 * clashing.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Runs once before any test and registers the Bouncy Castle provider, which the "BC" arguments
	 * here and in decrypt need.
	 */
	@BeforeClass
	public static void makeCertificates() throws Exception {
		Security.addProvider(new BouncyCastleProvider());
		KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA");
		kpg.initialize(2048);
		// A zero entry means no KeyUsage extension is added at all, so certs[3] carries no usage
		// restriction.
		int[] usages = {KeyUsage.keyEncipherment, KeyUsage.keyEncipherment, KeyUsage.digitalSignature, 0};
		for (int i = 0; i < 4; i++) {
			keys[i] = kpg.generateKeyPair();
			X509V3CertificateGenerator gen = new X509V3CertificateGenerator();
			X500Principal name = new X500Principal("CN=recipient" + i);
			// Serials start at 1 and differ per certificate, so issuer and serial single out one
			// recipient.
			gen.setSerialNumber(BigInteger.valueOf(i + 1));
			gen.setIssuerDN(name);
			gen.setSubjectDN(name);
			// Valid from one minute ago until 86400000 ms (24 hours) ahead, so the certificates
			// are current while the tests run.
			gen.setNotBefore(new Date(System.currentTimeMillis() - 60000));
			gen.setNotAfter(new Date(System.currentTimeMillis() + 86400000));
			gen.setPublicKey(keys[i].getPublic());
			gen.setSignatureAlgorithm("SHA256WithRSAEncryption");
			if (usages[i] != 0)
				gen.addExtension(X509Extensions.KeyUsage, true, new KeyUsage(usages[i]));
			// Signed with its own private key, and issuer equals subject, so each certificate is
			// self-signed.
			certs[i] = gen.generate(keys[i].getPrivate(), "BC");
		}
	}

	/**
	 * The MIME encoder wraps the Base64 text into lines, and the markers make a PEM block for the
	 * String[] overloads.
	 */
	static String pem(int i) throws Exception {
		return "-----BEGIN CERTIFICATE-----\n" + Base64.getMimeEncoder().encodeToString(certs[i].getEncoded())
				+ "\n-----END CERTIFICATE-----\n";
	}

	/**
	 * Finds the recipient entry by certificate issuer and serial; if certs[i] is not a recipient
	 * the lookup yields no entry and the call fails, which fails the test.
	 */
	static byte[] decrypt(byte[] enc, int i) throws Exception {
		return new CMSEnvelopedData(enc).getRecipientInfos().get(new JceKeyTransRecipientId(certs[i]))
				.getContent(keys[i].getPrivate(), "BC");
	}

	static byte[] decrypt(File enc, int i) throws Exception {
		return decrypt(Files.readAllBytes(enc.toPath()), i);
	}

	File input(byte[] data) throws Exception {
		File in = tmp.newFile();
		Files.write(in.toPath(), data);
		return in;
	}

	/**
	 * Passes only if the call throws and its message equals NOT_USABLE.
	 */
	static void assertNotUsable(ThrowingRunnable call) {
		assertEquals(NOT_USABLE, assertThrows(Exception.class, call).getMessage());
	}

	@Test
	public void encryptBytesForTwoRecipients() throws Exception {
		byte[] enc = encrypterutil.encrypt(DATA, new X509Certificate[] {certs[0], certs[1]});
		assertArrayEquals(DATA, decrypt(enc, 0));
		assertArrayEquals(DATA, decrypt(enc, 1));
	}

	@Test
	public void encryptBytesWithPemStrings() throws Exception {
		assertArrayEquals(DATA, decrypt(encrypterutil.encrypt(DATA, new String[] {pem(1)}), 1));
	}

	@Test
	public void encryptFiles() throws Exception {
		String in = input(DATA).getPath();
		File out1 = new File(tmp.getRoot(), "out1");
		File out2 = new File(tmp.getRoot(), "out2");
		encrypterutil.encrypt(in, out1.getPath(), new X509Certificate[] {certs[0]});
		encrypterutil.encrypt(in, out2.getPath(), new String[] {pem(1)});
		assertArrayEquals(DATA, decrypt(out1, 0));
		assertArrayEquals(DATA, decrypt(out2, 1));
	}

	@Test
	public void encryptStreams() throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		encrypterutil.encrypt(new ByteArrayInputStream(DATA), out, new X509Certificate[] {certs[0]});
		assertArrayEquals(DATA, decrypt(out.toByteArray(), 0));
	}

	@Test
	public void streamEncryptStreamsLongerThanBuffer() throws Exception {
		// 3 * 8192 + 7 = 24583 bytes, so a copy in 8192-byte blocks needs three full blocks plus a
		// final block of 7; the seed 1 makes the data repeatable.
		byte[] big = new byte[parameters.PAR_STREAMBUFFERSIZE * 3 + 7];
		new Random(1).nextBytes(big);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		encrypterutil.stream_encrypt(new ByteArrayInputStream(big), out, new X509Certificate[] {certs[0]});
		assertArrayEquals(big, decrypt(out.toByteArray(), 0));
	}

	@Test
	public void streamEncryptFiles() throws Exception {
		String in = input(DATA).getPath();
		File out1 = new File(tmp.getRoot(), "out1");
		File out2 = new File(tmp.getRoot(), "out2");
		encrypterutil.stream_encrypt(in, out1.getPath(), new X509Certificate[] {certs[0]});
		encrypterutil.stream_encrypt(in, out2.getPath(), new String[] {pem(1)});
		assertArrayEquals(DATA, decrypt(out1, 0));
		assertArrayEquals(DATA, decrypt(out2, 1));
	}

	@Test
	public void encryptWithGenerator() throws Exception {
		CMSEnvelopedDataGenerator gen = encrypterutil.getCMSEnvelopedDataGenerator(new X509Certificate[] {certs[1]});
		assertArrayEquals(DATA, decrypt(encrypterutil.encrypt(DATA, gen), 1));
	}

	@Test
	public void buildersKeepOnlyUsableCertificates() throws Exception {
		// Expects null and the signature-only certs[2] to be dropped, while certs[0] and certs[3],
		// which has no key usage, remain.
		X509Certificate[] mixed = {null, certs[0], certs[2], certs[3]};
		byte[] enc = encrypterutil.encrypt(DATA, encrypterutil.getCMSEnvelopedDataGenerator(mixed));
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// The stream is opened with AES256_CBC under "BC"; closing it at the next step is what
		// writes the complete structure before it is parsed.
		OutputStream cms = encrypterutil.getCMSEnvelopedDataStreamGenerator(mixed)
				.open(out, CMSEnvelopedDataGenerator.AES256_CBC, "BC");
		cms.write(DATA);
		cms.close();
		for (byte[] result : new byte[][] {enc, out.toByteArray()}) {
			// Both the in-memory and streamed outputs must hold exactly the two kept recipients.
			assertEquals(2, new CMSEnvelopedData(result).getRecipientInfos().size());
			assertArrayEquals(DATA, decrypt(result, 0));
			assertArrayEquals(DATA, decrypt(result, 3));
		}
	}

	@Test
	public void buildersRejectUnusableOrNullCertificates() {
		// A signature-only certificate alone and an array of only nulls must both give the same
		// rejection message.
		for (X509Certificate[] bad : new X509Certificate[][] {{certs[2]}, {null, null}}) {
			assertNotUsable(() -> encrypterutil.getCMSEnvelopedDataGenerator(bad));
			assertNotUsable(() -> encrypterutil.getCMSEnvelopedDataStreamGenerator(bad));
		}
	}

	@Test
	public void badPemStringLeavesNoOutputFile() throws Exception {
		String in = input(DATA).getPath();
		File out = new File(tmp.getRoot(), "out");
		// An unparsable PEM string must throw before the output file is created.
		assertThrows(Exception.class,
				() -> encrypterutil.stream_encrypt(in, out.getPath(), new String[] {"no certificate"}));
		assertFalse(out.exists());
	}

	@Test
	public void failingStreamsGiveTheirMessages() {
		X509Certificate[] recipients = {certs[0]};
		// The array read of InputStream calls this single-byte read, so any read fails at once.
		InputStream failingIn = new InputStream() {
			public int read() throws IOException {
				throw new IOException("read");
			}
		};
		OutputStream failingOut = new OutputStream() {
			public void write(int b) throws IOException {
				throw new IOException("write");
			}
		};
		// The in-memory path must report distinct messages for read and write failures.
		assertEquals("Errore lettura byte da cifrare", assertThrows(Exception.class,
				() -> encrypterutil.encrypt(failingIn, new ByteArrayOutputStream(), recipients)).getMessage());
		assertEquals("Errore scrittura dati cifrati", assertThrows(Exception.class,
				() -> encrypterutil.encrypt(new ByteArrayInputStream(DATA), failingOut, recipients)).getMessage());
		// Only the presence of an exception is checked for the streaming path, not its message.
		assertThrows(Exception.class, () -> encrypterutil.stream_encrypt(new ByteArrayInputStream(DATA), failingOut, recipients));
	}
}
