package com.ibm.oti.security.keytool;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.Security;
import java.security.Signature;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;

import javax.security.auth.x500.X500Principal;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.ibm.oti.util.Msg;

/**
 * Drives KeyTool as main does, with standard input and output swapped, on keystores in a
 * temporary folder.
 */
class KeyToolTest {

	/**
	 * Used as both store and key password, so the key of each entry opens with it too.
	 */
	private static final String PASS = "secret1"; //$NON-NLS-1$

	@TempDir
	Path dir;

	/** Runs the keytool with input on System.in and returns what it printed. */
	private String run(String input, String... argv) {
		InputStream in = System.in;
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		try {
			// Prompt answers are read from this input in the order the command asks for them.
			System.setIn(new ByteArrayInputStream(input.getBytes()));
			System.setOut(new PrintStream(printed, true));
			new KeyTool().run(argv);
		} finally {
			// Restored even when run throws, so later tests do not read or print through the
			// swapped streams.
			System.setIn(in);
			System.setOut(out);
		}
		return printed.toString();
	}

	/** Runs a keystore command on the store "ks" with the store password. */
	private String store(String input, String... argv) {
		// The store options come after the caller's arguments, so the command stays first.
		String[] all = Arrays.copyOf(argv, argv.length + 4);
		System.arraycopy(new String[] { "-keystore", path("ks"), "-storepass", PASS }, 0, all, argv.length, 4); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		return run(input, all);
	}

	private String genkey(String alias, String dname) {
		return store("", "-genkey", "-alias", alias, "-keyalg", "RSA", "-dname", dname, "-keypass", PASS); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$ //$NON-NLS-7$
	}

	private String path(String name) {
		return dir.resolve(name).toString();
	}

	private KeyStore load(String password) throws Exception {
		// Must match the type KeyTool writes when no -storetype is given.
		KeyStore keystore = KeyStore.getInstance(KeyStore.getDefaultType());
		try (InputStream in = new FileInputStream(path("ks"))) { //$NON-NLS-1$
			keystore.load(in, password.toCharArray());
		}
		return keystore;
	}

	private static X509Certificate parse(byte[] data) throws Exception {
		return (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(data)); //$NON-NLS-1$
	}

	/** The certificate of subject's key signed by issuer's key, built with the project's class. */
	private byte[] sign(KeyStore keystore, String subject, String issuer) throws Exception {
		com.ibm.oti.security.provider.X509Certificate cert = com.ibm.oti.security.provider.X509Certificate.certificateFromData(
				keystore.getCertificate(subject).getPublicKey(), "CN=" + subject, new Date(), new Date(System.currentTimeMillis() + 86400000L)); //$NON-NLS-1$
		// The issuer name is the issuer's own subject, so the chain links by name.
		cert.setIssuerDN(((X509Certificate) keystore.getCertificate(issuer)).getSubjectX500Principal());
		return cert.getSignedAndEncoded("SHA256withRSA", (PrivateKey) keystore.getKey(issuer, PASS.toCharArray())); //$NON-NLS-1$
	}

	private static String subject(Certificate cert) {
		return ((X509Certificate) cert).getSubjectX500Principal().getName();
	}

	@Test
	void helpAndUnknownArguments() {
		String help = run("", "-help"); //$NON-NLS-1$ //$NON-NLS-2$
		for (String cmd : new String[] { "-certreq", "-delete", "-export", "-genkey", "-import", "-keyclone", //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$
				"-keypasswd", "-list", "-printcert", "-selfcert", "-storepasswd" }) { //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
			// Each command must start a help line and be followed by a space.
			assertTrue(help.contains("\n" + cmd + " "), cmd); //$NON-NLS-1$ //$NON-NLS-2$
		}
		// Msg returns a missing key as its own text, so any "K01" here means a key absent from the
		// catalogue.
		assertFalse(help.contains("K01")); //$NON-NLS-1$
		assertEquals("keytool error: " + Msg.getString("K016d", "-foo") + "\n", run("", "-foo")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$
		assertEquals("keytool error: " + Msg.getString("K0171", "-bogus") + "\n", run("", "-list", "-bogus")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$ //$NON-NLS-7$
		assertTrue(run("", "-list", "-storepass", "short").contains(Msg.getString("K0170"))); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
	}

	@Test
	void genkeyWithList() throws Exception {
		// No alias and no -keyalg: the entry is "mykey", a DSA key, and the command prints
		// nothing.
		assertEquals("", store("", "-genkey", "-dname", "CN=Duke, O=Example", "-keypass", PASS)); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$
		store("", "-genkey", "-alias", "rsa", "-keyalg", "RSA", "-keysize", "2048", "-dname", "CN=Rsa", "-keypass", PASS); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$ //$NON-NLS-7$ //$NON-NLS-8$ //$NON-NLS-9$ //$NON-NLS-10$ //$NON-NLS-11$
		KeyStore keystore = load(PASS);
		X509Certificate dsa = (X509Certificate) keystore.getCertificate("mykey"); //$NON-NLS-1$
		assertEquals("SHA1withDSA", dsa.getSigAlgName()); //$NON-NLS-1$
		// Default validity of 90 days: 90 * 86400000 = 7776000000 ms.
		assertEquals(90L * 86400000L, dsa.getNotAfter().getTime() - dsa.getNotBefore().getTime());
		dsa.verify(dsa.getPublicKey());
		X509Certificate rsa = (X509Certificate) keystore.getCertificate("rsa"); //$NON-NLS-1$
		assertEquals("SHA256withRSA", rsa.getSigAlgName()); //$NON-NLS-1$
		rsa.verify(rsa.getPublicKey());

		String list = store("", "-list"); //$NON-NLS-1$ //$NON-NLS-2$
		assertTrue(list.contains(Msg.getString("K014b", 2)), list); //$NON-NLS-1$
		assertTrue(list.contains("mykey, ") && list.contains("rsa, ")); //$NON-NLS-1$ //$NON-NLS-2$
		String verbose = store("", "-list", "-v", "-alias", "mykey"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
		assertTrue(verbose.contains(Msg.getString("K0172", dsa.getSubjectDN()))); //$NON-NLS-1$
		assertTrue(verbose.contains(Msg.getString("K0173", dsa.getSubjectDN()))); //$NON-NLS-1$
		// -alias limits the verbose listing to that one entry.
		assertFalse(verbose.contains("CN=Rsa")); //$NON-NLS-1$
		assertTrue(store("", "-list", "-rfc").contains("-----BEGIN CERTIFICATE-----\n")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
		// -v and -rfc together are refused with K0146.
		assertTrue(store("", "-list", "-v", "-rfc").startsWith("keytool error: " + Msg.getString("K0146"))); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$
		// Without -storepass the password is prompted; the empty answer ends in K010a.
		String unchecked = run("\n", "-list", "-keystore", path("ks")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
		assertTrue(unchecked.endsWith("keytool error: " + Msg.getString("K010a") + "\n"), unchecked); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		// A dname that is no X.500 name is reported as a keytool error.
		assertTrue(store("", "-genkey", "-keypass", PASS, "-dname", "no name").startsWith("keytool error: ")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$ //$NON-NLS-7$
	}

	@Test
	void genkeyPrompts() throws Exception {
		// Answers: store password, CN, OU, O, L, ST, C, confirmation, then an empty line so the
		// key password equals the store password. The "{1}" must reach the subject literally.
		run(PASS + "\nAnn {1}\nDev\nAcme\nParis\nIDF\nFR\ny\n\n", "-genkey", "-keystore", path("ks")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
		KeyStore keystore = load(PASS);
		assertEquals("CN=Ann {1},OU=Dev,O=Acme,L=Paris,ST=IDF,C=FR", subject(keystore.getCertificate("mykey"))); //$NON-NLS-1$ //$NON-NLS-2$
		assertTrue(keystore.getKey("mykey", PASS.toCharArray()) != null); //$NON-NLS-1$

		// Input ends after the name, so the command fails with K0163 and stores nothing.
		String out = run(PASS + "\nBob\n", "-genkey", "-alias", "bob", "-keystore", path("ks")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$
		assertTrue(out.endsWith("keytool error: " + Msg.getString("K0163") + "\n"), out); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		assertFalse(load(PASS).containsAlias("bob")); //$NON-NLS-1$
	}

	@Test
	void selfcertReplacesTheChain() throws Exception {
		genkey("leaf", "CN=leaf"); //$NON-NLS-1$ //$NON-NLS-2$
		Certificate old = load(PASS).getCertificate("leaf"); //$NON-NLS-1$
		// The new certificate replaces the whole chain with a single self-signed certificate valid
		// for 10 days.
		store("", "-selfcert", "-alias", "leaf", "-validity", "10"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$
		Certificate[] chain = load(PASS).getCertificateChain("leaf"); //$NON-NLS-1$
		X509Certificate cert = (X509Certificate) chain[0];
		assertEquals(1, chain.length);
		assertNotEquals(old, cert);
		assertEquals("CN=leaf", cert.getIssuerX500Principal().getName()); //$NON-NLS-1$
		assertEquals(10L * 86400000L, cert.getNotAfter().getTime() - cert.getNotBefore().getTime());
		cert.verify(cert.getPublicKey());

		// -dname changes both names. getName gives the RFC 2253 form without spaces after commas.
		store("", "-selfcert", "-alias", "leaf", "-dname", "CN=New, O=X"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$
		cert = (X509Certificate) load(PASS).getCertificate("leaf"); //$NON-NLS-1$
		assertEquals("CN=New,O=X", cert.getIssuerX500Principal().getName()); //$NON-NLS-1$
		assertEquals("CN=New,O=X", subject(cert)); //$NON-NLS-1$
	}

	@Test
	void exportDerAndRfc() throws Exception {
		genkey("mykey", "CN=Duke"); //$NON-NLS-1$ //$NON-NLS-2$
		Certificate stored = load(PASS).getCertificate("mykey"); //$NON-NLS-1$
		// Without -alias, the export is of "mykey" and matches the stored DER byte for byte.
		store("", "-export", "-file", path("cert.der")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
		assertArrayEquals(stored.getEncoded(), Files.readAllBytes(dir.resolve("cert.der"))); //$NON-NLS-1$
		String pem = store("", "-export", "-rfc"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		assertTrue(pem.startsWith("-----BEGIN CERTIFICATE-----\n") && pem.endsWith("-----END CERTIFICATE-----\n")); //$NON-NLS-1$ //$NON-NLS-2$
		// The PEM text parses back to a certificate equal to the stored one.
		assertEquals(stored, parse(pem.getBytes()));
	}

	@Test
	void importTrustedCertificate() throws Exception {
		genkey("ca", "CN=ca"); //$NON-NLS-1$ //$NON-NLS-2$
		store("", "-export", "-alias", "ca", "-file", path("ca.der")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$
		String[] other = { "-import", "-file", path("ca.der"), "-keystore", path("other"), "-storepass", PASS, "-alias" }; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$ //$NON-NLS-7$
		// The first import creates the store "other" after the trust question is answered y.
		assertTrue(run("y\n", append(other, "ca")).contains(Msg.getString("K016c"))); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		// The same certificate under a second alias names the existing alias "ca"; the answer n
		// leaves it out.
		assertTrue(run("n\n", append(other, "again")).contains(Msg.getString("K0168", "ca"))); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
		// -noprompt imports without asking and prints nothing.
		assertEquals("", run("", append(other, "np", "-noprompt"))); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
		KeyStore keystore = KeyStore.getInstance(KeyStore.getDefaultType());
		keystore.load(new FileInputStream(path("other")), PASS.toCharArray()); //$NON-NLS-1$
		assertTrue(keystore.isCertificateEntry("ca") && keystore.isCertificateEntry("np")); //$NON-NLS-1$ //$NON-NLS-2$
		assertFalse(keystore.containsAlias("again")); //$NON-NLS-1$
	}

	private static String[] append(String[] argv, String... more) {
		String[] all = Arrays.copyOf(argv, argv.length + more.length);
		System.arraycopy(more, 0, all, argv.length, more.length);
		return all;
	}

	@Test
	void importOneCertificateReply() throws Exception {
		genkey("ca", "CN=ca"); //$NON-NLS-1$ //$NON-NLS-2$
		genkey("leaf", "CN=leaf"); //$NON-NLS-1$ //$NON-NLS-2$
		// A one-certificate reply: the store supplies the rest of the chain from its CN=ca entry.
		Files.write(dir.resolve("reply"), sign(load(PASS), "leaf", "ca")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		assertEquals("", store("", "-import", "-alias", "leaf", "-file", path("reply"))); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$ //$NON-NLS-7$
		Certificate[] chain = load(PASS).getCertificateChain("leaf"); //$NON-NLS-1$
		assertEquals("CN=leaf", subject(chain[0])); //$NON-NLS-1$
		assertEquals("CN=ca", subject(chain[1])); //$NON-NLS-1$
	}

	@Test
	void importMultiCertificateReplyInAnyOrder() throws Exception {
		genkey("ca", "CN=ca"); //$NON-NLS-1$ //$NON-NLS-2$
		genkey("int", "CN=int"); //$NON-NLS-1$ //$NON-NLS-2$
		genkey("leaf", "CN=leaf"); //$NON-NLS-1$ //$NON-NLS-2$
		KeyStore keystore = load(PASS);
		ByteArrayOutputStream reply = new ByteArrayOutputStream();
		// The reply is not in leaf-first order; import must order it into a chain.
		reply.write(sign(keystore, "int", "ca")); //$NON-NLS-1$ //$NON-NLS-2$
		reply.write(sign(keystore, "leaf", "int")); //$NON-NLS-1$ //$NON-NLS-2$
		reply.write(keystore.getCertificate("ca").getEncoded()); //$NON-NLS-1$
		Files.write(dir.resolve("reply"), reply.toByteArray()); //$NON-NLS-1$
		// A PKCS12 store links a chain by names, so no other CN=int may stay in it.
		store("", "-delete", "-alias", "int"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
		assertEquals("", store("", "-import", "-alias", "leaf", "-file", path("reply"))); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$ //$NON-NLS-7$
		Certificate[] chain = load(PASS).getCertificateChain("leaf"); //$NON-NLS-1$
		assertEquals("CN=leaf", subject(chain[0])); //$NON-NLS-1$
		assertEquals("CN=int", subject(chain[1])); //$NON-NLS-1$
		assertEquals(3, chain.length);
		assertEquals("CN=ca", subject(chain[2])); //$NON-NLS-1$

		// A reply whose certificate is not for leaf's key is refused with K0151.
		Files.write(dir.resolve("reply"), sign(keystore, "int", "ca")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		assertTrue(store("", "-import", "-alias", "leaf", "-file", path("reply")).contains(Msg.getString("K0151"))); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$ //$NON-NLS-7$
	}

	@Test
	void importTrustcacertsAsksForACopyInCacerts() throws Exception {
		KeyStore cacerts = KeyStore.getInstance(KeyStore.getDefaultType());
		// A null password loads the JDK's cacerts without the integrity check; any first entry
		// will do.
		cacerts.load(new FileInputStream(new File(System.getProperty("java.home"), "lib/security/cacerts")), null); //$NON-NLS-1$ //$NON-NLS-2$
		Files.write(dir.resolve("root"), cacerts.getCertificate(cacerts.aliases().nextElement()).getEncoded()); //$NON-NLS-1$
		// -trustcacerts finds the certificate already in cacerts and asks first; the answer n
		// means the store is never written.
		String out = store("n\n", "-import", "-trustcacerts", "-alias", "root", "-file", path("root")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$ //$NON-NLS-7$
		assertTrue(out.startsWith(Msg.getString("K016a")), out); //$NON-NLS-1$
		assertFalse(new File(path("ks")).exists()); //$NON-NLS-1$
	}

	@Test
	void certreqSubjectAndSignature() throws Exception {
		genkey("mykey", "CN=Duke, O=Example"); //$NON-NLS-1$ //$NON-NLS-2$
		String pem = store("", "-certreq"); //$NON-NLS-1$ //$NON-NLS-2$
		assertTrue(pem.startsWith("-----BEGIN CERTIFICATE REQUEST-----\n") && pem.endsWith("-----END CERTIFICATE REQUEST-----\n")); //$NON-NLS-1$ //$NON-NLS-2$
		// The MIME decoder skips the line breaks left after the PEM headers are removed.
		byte[] csr = Base64.getMimeDecoder().decode(pem.replaceAll("-----[A-Z ]+-----", "")); //$NON-NLS-1$ //$NON-NLS-2$
		// Offsets walk the DER: info is the contents of CertificationRequestInfo. The version ends
		// where the subject element begins, and the BIT STRING follows the AlgorithmIdentifier.
		int[] info = element(csr, element(csr, 0)[0]);
		int[] version = element(csr, info[0]);
		int[] name = element(csr, version[1]);
		int[] signature = element(csr, element(csr, info[1])[1]);
		// The whole subject element, tag included, runs from the end of the version to the end of
		// its contents.
		assertEquals(new X500Principal("CN=Duke, O=Example"), new X500Principal(Arrays.copyOfRange(csr, version[1], name[1]))); //$NON-NLS-1$
		Signature verifier = Signature.getInstance("SHA256withRSA"); //$NON-NLS-1$
		verifier.initVerify(load(PASS).getCertificate("mykey").getPublicKey()); //$NON-NLS-1$
		// The signature covers the whole info element, from its tag to its end.
		verifier.update(csr, element(csr, 0)[0], info[1] - element(csr, 0)[0]);
		// The +1 skips the BIT STRING's unused-bits byte.
		assertTrue(verifier.verify(Arrays.copyOfRange(csr, signature[0] + 1, signature[1])));
		// An alias not in the store is reported with K0112.
		assertEquals("keytool error: " + Msg.getString("K0112", "nope") + "\n", store("", "-certreq", "-alias", "nope")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$ //$NON-NLS-7$ //$NON-NLS-8$
	}

	/** The start and end of the contents of the DER element at pos. */
	private static int[] element(byte[] der, int pos) {
		int length = der[pos + 1] & 0xff;
		int start = pos + 2;
		// Long form: the low 7 bits count the length bytes that follow, as der() writes them.
		if (length > 0x7f) {
			int bytes = length & 0x7f;
			length = 0;
			for (int i = 0; i < bytes; i++) {
				length = length << 8 | der[start++] & 0xff;
			}
		}
		return new int[] { start, start + length };
	}

	@Test
	void deleteRemovesTheAlias() throws Exception {
		genkey("mykey", "CN=Duke"); //$NON-NLS-1$ //$NON-NLS-2$
		store("", "-delete", "-alias", "mykey"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
		assertEquals(0, load(PASS).size());
		assertEquals("keytool error: " + Msg.getString("K0112", "mykey") + "\n", store("", "-delete", "-alias", "mykey")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$ //$NON-NLS-7$ //$NON-NLS-8$
	}

	@Test
	void keycloneAndKeypasswd() throws Exception {
		genkey("mykey", "CN=Duke"); //$NON-NLS-1$ //$NON-NLS-2$
		// Without -alias, "mykey" is cloned to "copy" under the password given with -new.
		store("", "-keyclone", "-dest", "copy", "-new", "newpass1"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$
		KeyStore keystore = load(PASS);
		assertEquals(keystore.getKey("mykey", PASS.toCharArray()), keystore.getKey("copy", "newpass1".toCharArray())); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		assertArrayEquals(keystore.getCertificateChain("mykey"), keystore.getCertificateChain("copy")); //$NON-NLS-1$ //$NON-NLS-2$

		store("", "-keypasswd", "-alias", "copy", "-keypass", "newpass1", "-new", "newpass2"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$ //$NON-NLS-7$ //$NON-NLS-8$
		KeyStore changed = load(PASS);
		assertEquals(keystore.getKey("mykey", PASS.toCharArray()), changed.getKey("copy", "newpass2".toCharArray())); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		// After -keypasswd the old key password must no longer open the entry.
		assertThrows(Exception.class, () -> changed.getKey("copy", "newpass1".toCharArray())); //$NON-NLS-1$ //$NON-NLS-2$
		// A new password with a non-ASCII character is refused.
		assertTrue(store("", "-keypasswd", "-alias", "copy", "-keypass", "newpass2", "-new", "n\u00e9wpass3").startsWith("keytool error: ")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$ //$NON-NLS-7$ //$NON-NLS-8$ //$NON-NLS-9$
	}

	@Test
	void printcertNumbersFromOne() throws Exception {
		genkey("a", "CN=a"); //$NON-NLS-1$ //$NON-NLS-2$
		genkey("b", "CN=b"); //$NON-NLS-1$ //$NON-NLS-2$
		String both = store("", "-export", "-rfc", "-alias", "a") + store("", "-export", "-rfc", "-alias", "b"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$ //$NON-NLS-7$ //$NON-NLS-8$ //$NON-NLS-9$ //$NON-NLS-10$
		// Several PEM certificates on standard input are printed one after another, numbered from
		// 1.
		String out = run(both, "-printcert"); //$NON-NLS-1$
		assertTrue(out.startsWith(Msg.getString("K017e", 1) + "\n" + Msg.getString("K0172", "CN=a")), out); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
		assertTrue(out.contains(Msg.getString("K017e", 2) + "\n" + Msg.getString("K0172", "CN=b")), out); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
	}

	@Test
	void storepasswdRewritesTheStore() throws Exception {
		genkey("mykey", "CN=Duke"); //$NON-NLS-1$ //$NON-NLS-2$
		store("", "-storepasswd", "-new", "newpass1"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
		assertTrue(load("newpass1").containsAlias("mykey")); //$NON-NLS-1$ //$NON-NLS-2$
		// The whole store is rewritten, so the old store password fails.
		assertThrows(Exception.class, () -> load(PASS));
	}

	/** A provider whose one store type is the JDK's JKS. */
	public static class TestProvider extends Provider {
		private static final long serialVersionUID = 1L;

		public TestProvider() throws Exception {
			super("KeyToolTest", "1.0", "test"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			// Registers the JKS implementation class under the new type name TESTKS.
			put("KeyStore.TESTKS", KeyStore.getInstance("JKS").getProvider().getProperty("KeyStore.JKS")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		}
	}

	@Test
	void providerByClassName() {
		try {
			// -provider names a class, which KeyTool instantiates and registers under the name
			// "KeyToolTest".
			String[] provider = { "-provider", TestProvider.class.getName(), "-storetype", "TESTKS" }; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			store("", append(new String[] { "-genkey", "-dname", "CN=Duke", "-keypass", PASS }, provider)); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
			assertTrue(store("", append(new String[] { "-list" }, provider)).contains(Msg.getString("K0148", "KeyToolTest"))); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
		} finally {
			// Removed even on failure, so other tests never see this provider.
			Security.removeProvider("KeyToolTest"); //$NON-NLS-1$
		}
		String out = store("", "-list", "-provider", "no.such.Provider"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
		// A class that cannot be found is reported with K0183.
		assertTrue(out.startsWith("keytool error: " + Msg.getString("K0183", "no.such.Provider", "")), out); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
	}
}
