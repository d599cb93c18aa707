/*
 * Implements a command-line key store manager: run parses the arguments into option fields and
 * then hands control to one command method, which opens the key store, reads or changes entries
 * and writes the whole store back to its file. The option fields are shared state: parser fills
 * them, checkGlobalOptions and the command methods fill any gaps with defaults or console prompts,
 * and later helpers such as getKey and importCertificateReply read what earlier steps left behind.
 * Every command that touches the store must call checkGlobalOptions before openKeyStore, because
 * that call creates the KeyStore object and resolves its file and password. Certificate imports
 * build or check chains against the store's own entries and, if asked, the platform cacerts store,
 * and they prompt before trusting an unknown root. Every failure is wrapped in KeyToolException,
 * and run prints it.
 */
package com.ibm.oti.security.keytool;

import com.ibm.oti.util.BASE64Encoder;
import com.ibm.oti.util.Msg;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintStream;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.Principal;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Security;
import java.security.SignatureException;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;

/**
 * Holds one invocation's options as mutable fields, so a single instance serves exactly one call
 * to run; a second run would reuse alias, passwords and defaults left over from the first.
 */
public final class KeyTool {

	/**
	 * Entry name the command works on; several commands replace null with "mykey", and the list
	 * loop overwrites it with each alias it prints.
	 */
	private String alias = null;
	private String cmd;
	private String dest;
	private String dname;
	/**
	 * Last file opened for certificate input or output; it is kept only so verbose messages can
	 * show its absolute path.
	 */
	private File file;
	private String filename;
	private String keyalg;
	private String keypass;
	/**
	 * Holds -1 until parser or a command supplies a value; the key generation path turns -1 into
	 * 1024.
	 */
	private int keysize;
	/**
	 * Created by checkGlobalOptions from storetype, and filled by openKeyStore either from
	 * keystorefile or as an empty store.
	 */
	private KeyStore keystore;
	private File keystorefile;
	private String keystorename;
	/**
	 * When set, chain replies and trusted certificates are accepted without any console question.
	 */
	private boolean noprompt;
	private String passnew;
	private String provider;
	private boolean rfc;
	private String sigalg;
	private String storetype;
	private String storepass;
	private boolean trustcacerts;
	/**
	 * Certificate lifetime in days, or -1 until parser or a command supplies one; the commands
	 * turn -1 into 90.
	 */
	private int validity;
	private boolean verbose;
	private BufferedReader stdin;
	private PrintStream stdout;
	/**
	 * Loaded only by cmdImportImpl when trustcacerts is set; stays null otherwise, and every
	 * reader checks for that.
	 */
	private KeyStore cacerts;
	/**
	 * Minimum length for any store, key or new password, checked in parser, openKeyStore and
	 * readNewPassword.
	 */
	private static final int LENGTH_OF_PASSWORD = 6;
	/**
	 * readNewPassword allows this many tries, while inputStorePassword allows one fewer.
	 */
	private static final int NUMBER_OF_ATTEMPTS = 3;

	/**
	 * Sets every option to its "not given" value (null, false or -1) so later code can tell a
	 * missing option from a supplied one, and binds console input and output.
	 */
	public KeyTool() {
		super();

		cacerts = null;
		cmd = null;
		dest = null;
		dname = null;
		file = null;
		filename = null;
		keyalg = null;
		keypass = null;
		keysize = -1;
		keystore = null;
		keystorefile = null;
		keystorename = null;
		noprompt = false;
		passnew = null;
		provider = null;
		rfc = false;
		sigalg = null;
		storepass = null;
		storetype = null;
		trustcacerts = false;
		validity = -1;
		verbose = false;
		stdin = new BufferedReader(new InputStreamReader(System.in));
		stdout = System.out;
	}

	/**
	 * Checks a multi-certificate reply in place: it moves the first self-signed certificate to the
	 * last slot as root, reorders the rest so chain[k] is issued by chain[k+1], requires chain[0]
	 * to carry the same public key as the stored certificate, then verifies each signature from
	 * the root downward. Example: input [root, leaf, inter] becomes [inter, leaf, root] after the
	 * swap, then [leaf, inter, root] after ordering. It returns the ordered chain, or null when
	 * the user declines an untrusted root.
	 */
	private Certificate[] checkCertificateChainReply(Certificate certificate,
			X509Certificate[] chain) throws KeyToolException {
		int length = chain.length;
		int root = length - 1;
		Principal subject = null;
		boolean found = false;
		// Only the first self-signed certificate counts, and self-signed here means subject DN
		// equals issuer DN, with no signature check yet.
		for (int i = 0; i < length; i++) {
			/* Determine whether is a self-signed certificate. */
			if (isSelfSignedCertificate(chain[i])) {
				X509Certificate temp = chain[root];
				chain[root] = chain[i];
				chain[i] = temp;
				subject = chain[root].getSubjectDN();
				found = true;
				break;
			}
		}
		if (!found) {
			throw new KeyToolException(Msg.getString("K0100")); //$NON-NLS-1$
		}

		/* Order the chain so each certificate is issued by the next one. */
		for (int index = length - 1; index >= 0; index--) {
			for (int j = index; j >= 0; j--) {
				found = false;
				if (subject.equals(chain[j].getIssuerDN())) {
					X509Certificate temp = chain[index];
					chain[index] = chain[j];
					chain[j] = temp;
					subject = chain[index].getSubjectDN();
					found = true;
					break;
				}
			}
			if (!found) {
				throw new KeyToolException(Msg.getString("K0101")); //$NON-NLS-1$
			}
		}

		// Compares encoded key bytes rather than key objects, so two key instances from different
		// providers still match when their encodings are equal.
		PublicKey publicKeyCert = certificate.getPublicKey();
		PublicKey publicKeyChain = chain[0].getPublicKey();
		if (!Arrays.equals(publicKeyCert.getEncoded(), publicKeyChain
				.getEncoded())) {
			throw new KeyToolException(Msg.getString("K0102")); //$NON-NLS-1$
		}

		/* Verify the certificate chain */
		try {
			// The root is checked against its own key, then each certificate below it against the
			// key of the one just above, so a break anywhere fails the whole reply.
			PublicKey publicKey = chain[root].getPublicKey();
			for (int index = length - 1; index >= 0; index--) {
				chain[index].verify(publicKey);
				publicKey = chain[index].getPublicKey();
			}
		} catch (SignatureException e) {
			throw new KeyToolException(Msg.getString("K0103")); //$NON-NLS-1$
		} catch (GeneralSecurityException e) {
			throw new KeyToolException(e.toString());
		}

		// With -noprompt the verified chain is accepted without checking whether its root is
		// already trusted.
		if (noprompt) {
			return chain;
		}

		// An unknown root is shown in full and needs an explicit yes; a no makes the caller skip
		// saving the store.
		if (!isTrustedCertificate(chain[root])) {
			stdout.println(Msg.getString("K0104")); //$NON-NLS-1$
			printVerboseCertificate(chain[root]);
			stdout.println(Msg.getString("K0105")); //$NON-NLS-1$
			stdout.print(Msg.getString("K0106")); //$NON-NLS-1$
			if (!getYesOrNoReply()) {
				return null;
			}
		}

		return chain;
	}

	/**
	 * Must run before openKeyStore: it installs an optional provider, creates the KeyStore object,
	 * resolves the store file and makes sure storepass is not null.
	 */
	private void checkGlobalOptions() throws KeyToolException {
		if (provider != null) {
			try {
				// The provider is named by its class name, loaded by reflection and created
				// through its public no-argument constructor; a load or creation failure throws
				// K0183 with the cause.
				Class providerClass = Class.forName(provider);
				Provider newProvider = (Provider) providerClass.newInstance();
				Security.addProvider(newProvider);
			} catch (ClassNotFoundException cnf) {
				throw new KeyToolException(Msg.getString("K0183", provider, //$NON-NLS-1$
						cnf));
			} catch (IllegalAccessException iae) {
				throw new KeyToolException(Msg.getString("K0183", provider, //$NON-NLS-1$
						iae));
			} catch (InstantiationException ie) {
				throw new KeyToolException(Msg.getString("K0183", provider, //$NON-NLS-1$
						ie));
			}
		}
		if (storetype == null) {
			storetype = KeyStore.getDefaultType();
		}
		try {
			keystore = KeyStore.getInstance(storetype);
		} catch (KeyStoreException e) {
			throw new KeyToolException(Msg.getString("K0107", storetype)); //$NON-NLS-1$
		}
		// Without -keystore the store is ".keystore" in the user's home directory; otherwise the
		// given path is used as written, relative to the working directory.
		if (keystorename == null) {
			keystorename = ".keystore"; //$NON-NLS-1$
			keystorefile = new File(System.getProperty("user.home"), keystorename); //$NON-NLS-1$
		} else {
			keystorefile = new File(keystorename);
		}

		// A password typed here is not length-checked; openKeyStore asks again for a longer one
		// when the command writes.
		if (storepass == null) {
			stdout.print(Msg.getString("K0108")); //$NON-NLS-1$
			storepass = getInputString();
		}
	}

	/**
	 * Gets the private key for alias. Without -keypass it first tries the store password as the
	 * key password, and on failure prompts for one and tries again. The password that worked is
	 * left in keypass, so later steps that re-store the entry (import reply, selfcert, keyclone)
	 * reuse it.
	 */
	private Key getKey() throws GeneralSecurityException, KeyToolException {
		Key key = null;
		if (keypass == null) {
			try {
				keypass = storepass;
				key = keystore.getKey(alias, keypass.toCharArray());
			} catch (UnrecoverableKeyException e) {
				stdout.print(Msg.getString("K0109", //$NON-NLS-1$
						alias));
				keypass = getInputString();
				stdout.println();
			}
		}
		// Also reached when the first lookup succeeded but returned null, in which case it simply
		// repeats the lookup with the same password.
		if (key == null) {
			try {
				key = keystore.getKey(alias, keypass.toCharArray());
			} catch (UnrecoverableKeyException e) {
				throw new KeyToolException(e.toString());
			}
		}
		return key;
	}

	/**
	 * Writes a PKCS#10 request for the key entry's public key and subject, signed with its private
	 * key, as base64 text between BEGIN and END lines, either to the console or to -file.
	 */
	private void cmdCertReqImpl() throws KeyToolException {
		try {
			checkGlobalOptions();
			// Opens read-only (create=false, writing=false), so an empty store password is allowed
			// and the store loads without an integrity check.
			openKeyStore(false, false);
			checkKeyEntry();

			Key key = getKey();
			OutputStream output = stdout;

			if (filename != null) {
				file = new File(filename);
				if (!file.exists()) {
					file.createNewFile();
				}
				output = new FileOutputStream(file);
			}

            Certificate certificate = keystore.getCertificate(alias);
            
            // Check if the certificate object is returned
            if(certificate == null){
                throw new KeyToolException(Msg.getString("K010a")); //$NON-NLS-1$
            }

			PublicKey publicKey = certificate.getPublicKey();
			PrivateKey privateKey = (PrivateKey) key;

			// Picks a signature algorithm to match the key type: DSA keys get SHA1withDSA and RSA
			// keys get SHA256withRSA. Any other key type leaves sigalg null as it is passed on.
			if (sigalg == null) {
				if (publicKey.getAlgorithm().equalsIgnoreCase("DSA")) { //$NON-NLS-1$
					sigalg = "SHA1withDSA"; //$NON-NLS-1$
				} else if (publicKey.getAlgorithm().equalsIgnoreCase("RSA")) { //$NON-NLS-1$
					sigalg = "SHA256withRSA"; //$NON-NLS-1$
				}
			}

			Principal subject = ((X509Certificate) certificate)
					.getSubjectDN();
			byte[] csr = PKCS10.certificateRequest(publicKey, subject, sigalg,
					privateKey);
			output.write("-----BEGIN CERTIFICATE REQUEST-----\n".getBytes("ISO8859_1")); //$NON-NLS-1$ //$NON-NLS-2$
			byte[] encoded = BASE64Encoder.encode(csr);
			// Splits the base64 text into lines of at most 76 characters. For 200 encoded bytes,
			// len takes the values 76, 76 and 48, and each chunk ends with a newline.
			for (int i = 0, len; i < encoded.length; i += len) {
				len = (i + 76 > encoded.length) ? encoded.length - i : 76;
				output.write(encoded, i, len);
				output.write('\n');
			}
			output.write("-----END CERTIFICATE REQUEST-----\n".getBytes("ISO8859_1")); //$NON-NLS-1$ //$NON-NLS-2$
			// Only a file stream is closed here; the console stream stays open.
			if (filename != null) {
				output.close();
				if (verbose) {
					stdout.println(Msg.getString("K010b", //$NON-NLS-1$
							file.getAbsolutePath()));
				}
			}
		} catch (FileNotFoundException e) {
			throw new KeyToolException(Msg.getString("K010c", keystorename)); //$NON-NLS-1$
		} catch (IOException e) {
			throw new KeyToolException(e.toString());
		} catch (GeneralSecurityException e) {
			throw new KeyToolException(e.toString());
		}
	}

	/**
	 * Removes one entry and rewrites the whole store file with the current store password.
	 */
	private void cmdDeleteImpl() throws KeyToolException {
		try {
			checkGlobalOptions();

			// writing=true makes openKeyStore demand a store password of at least
			// LENGTH_OF_PASSWORD characters, because the store is saved again.
			openKeyStore(false, true);
			if (alias == null) {
				stdout.print(Msg.getString("K010d")); //$NON-NLS-1$
				alias = getInputString();
				stdout.println();
			}
			// Checked first, so a missing alias reports K0112 instead of leaving the file
			// rewritten unchanged.
			if (!keystore.containsAlias(alias)) {
				throw new KeyToolException(Msg.getString("K0112", //$NON-NLS-1$
						alias));
			}
			keystore.deleteEntry(alias);
			OutputStream keystoreoutput = new FileOutputStream(keystorefile);
			keystore.store(keystoreoutput, storepass.toCharArray());
			keystoreoutput.close();
			if (verbose) {
				stdout.println(Msg.getString("K010f", //$NON-NLS-1$
						keystorefile.getAbsolutePath()));
			}
		} catch (FileNotFoundException e) {
			throw new KeyToolException(Msg.getString("K010c", keystorename)); //$NON-NLS-1$
		} catch (IOException e) {
			throw new KeyToolException(e.toString());
		} catch (GeneralSecurityException e) {
			throw new KeyToolException(e.toString());
		}
	}

	/**
	 * Writes the certificate of alias (default "mykey") to the console or a file, either as raw
	 * DER bytes or, with -rfc, as base64 text.
	 */
	private void cmdExportImpl() throws KeyToolException {
		try {
			checkGlobalOptions();

			openKeyStore(false, false);
			if (alias == null) {
				alias = "mykey"; //$NON-NLS-1$
			}
			if (!keystore.containsAlias(alias)) {
				throw new KeyToolException(Msg.getString("K0112", //$NON-NLS-1$
						alias));
			}

			OutputStream output = stdout;
			if (filename != null) {
				file = new File(filename);
				if (!file.exists()) {
					file.createNewFile();
				}
				output = new FileOutputStream(file);
			}

            Certificate certificate = keystore.getCertificate(alias);
            
            // Check if the certificate object is returned
            if(certificate == null){
                throw new KeyToolException(Msg.getString("K010a")); //$NON-NLS-1$
            }
            
			if (rfc) {
				output.write(writeInternetRFC1421Standard(certificate));
			} else {
				output.write(certificate.getEncoded());
			}

			if (filename != null) {
				output.close();
				if (verbose) {
					stdout.println(Msg.getString("K0113", //$NON-NLS-1$
							file.getAbsolutePath()));
				}
			}
		} catch (FileNotFoundException e) {
			throw new KeyToolException(Msg.getString("K010c", keystorename)); //$NON-NLS-1$
		} catch (IOException e) {
			throw new KeyToolException(e.toString());
		} catch (GeneralSecurityException e) {
			throw new KeyToolException(e.toString());
		}
	}

	/**
	 * Gives NUMBER_OF_ATTEMPTS - 1 (two) tries to type a store password of at least
	 * LENGTH_OF_PASSWORD characters, and throws K0115 after that.
	 */
	private void inputStorePassword() throws KeyToolException {
		stdout.println(Msg.getString("K0114")); //$NON-NLS-1$
		for (int i = 0; i < NUMBER_OF_ATTEMPTS - 1; i++) {
			stdout.print(Msg.getString("K0108")); //$NON-NLS-1$
			storepass = getInputString();
			if (storepass.length() >= LENGTH_OF_PASSWORD) {
				stdout.println();
				return;
			}
			stdout.println(Msg.getString("K0114")); //$NON-NLS-1$
		}

		throw new KeyToolException(Msg.getString("K0115")); //$NON-NLS-1$
	}

	/**
	 * Fills keystore from keystorefile. create allows a missing file to start an empty store, and
	 * writing requires a long enough store password first, because the store will be saved with
	 * it.
	 */
	private void openKeyStore(boolean create, boolean writing)
			throws IOException, GeneralSecurityException, KeyToolException {
		if (writing && storepass.length() < LENGTH_OF_PASSWORD) {
			inputStorePassword();
		}

		// A missing file with create false raises FileNotFoundException, which each command maps
		// to its "store not found" message.
		if (!keystorefile.exists()) {
			if (!create) {
				throw new FileNotFoundException();
			}
			// Null stream and password give an empty, freshly initialised store of the chosen
			// type.
			keystore.load(null, null);
		} else {
			InputStream keystoreinput = new FileInputStream(keystorefile);
			try {
				// Read-only access with an empty password prints a notice and loads with a null
				// password, which per the KeyStore contract skips the integrity check.
				if (!writing && storepass.length() == 0) {
					stdout.println(Msg.getString("K0110")); //$NON-NLS-1$
					stdout.println(Msg.getString("K0111")); //$NON-NLS-1$
					stdout.println(Msg.getString("K0110")); //$NON-NLS-1$
					keystore.load(keystoreinput, null);
				} else {
					keystore.load(keystoreinput, storepass.toCharArray());
				}
			} finally {
				// Closed in finally so a wrong password or corrupt file does not leave the input
				// stream open.
				keystoreinput.close();
			}
		}

	}

	/**
	 * Reads a new password, with NUMBER_OF_ATTEMPTS tries. A non-null samePrompt adds a second
	 * prompt and lets an empty line return samePass unchanged. Otherwise the entry must be at
	 * least LENGTH_OF_PASSWORD long, must differ from a non-null checkPass, and must be typed
	 * twice identically. Throws K0115 when all tries fail.
	 */
	private String readNewPassword(String passPrompt, String samePrompt,
			String samePass, String checkPass) throws KeyToolException {
		String password = null;
		for (int i = 0; i < NUMBER_OF_ATTEMPTS; i++) {
			stdout.print(passPrompt);
			if (samePrompt != null) {
				stdout.println();
				stdout.print(samePrompt);
			}
			password = getInputString();
			// The empty-line shortcut runs before the length check, so keeping samePass is allowed
			// even though the empty string itself is too short.
			if (samePrompt != null && password.length() == 0) {
				stdout.println();
				return samePass;
			}
			if (password.length() < LENGTH_OF_PASSWORD) {
				stdout.println(Msg.getString("K0114")); //$NON-NLS-1$
			} else if ((checkPass != null) && (password.equals(checkPass))) {
				stdout.println(Msg.getString("K0143")); //$NON-NLS-1$
			} else {
				stdout.print(Msg.getString("K0119")); //$NON-NLS-1$
				String retype = getInputString();
				if (password.compareTo(retype) == 0) {
					stdout.println();
					return password;
				}
				stdout.println(Msg.getString("K011a")); //$NON-NLS-1$
			}
		}
		throw new KeyToolException(Msg.getString("K0115")); //$NON-NLS-1$
	}

	/**
	 * Generates a key pair, wraps the public key in a self-signed certificate, and stores both
	 * under a new alias with a single-certificate chain.
	 */
	private void cmdGenKeyImpl() throws KeyToolException {
		try {
			checkGlobalOptions();
			// create=true: a missing store file is acceptable, and a new store is written at the
			// end.
			openKeyStore(true, true);

			if (alias == null) {
				alias = "mykey"; //$NON-NLS-1$
			}
			// A new key never replaces an existing entry; any existing alias fails with K0116.
			if (keystore.containsAlias(alias)) {
				throw new KeyToolException(Msg.getString("K0116", //$NON-NLS-1$
						alias));
			}

			if (keyalg == null) {
				keyalg = "DSA"; //$NON-NLS-1$
			}

			if (keysize == -1) {
				keysize = 1024;
			}

			if (sigalg == null) {
				if (keyalg.equalsIgnoreCase("DSA")) { //$NON-NLS-1$
					sigalg = "SHA1withDSA"; //$NON-NLS-1$
				} else if (keyalg.equalsIgnoreCase("RSA")) { //$NON-NLS-1$
					sigalg = "SHA256withRSA"; //$NON-NLS-1$
				}
			}

			if (dname == null) {
				dname = getDistinguishedName();
			}

			if (validity == -1) {
				validity = 90;
			}

			// Passing storepass as samePass means an empty answer gives the key the store
			// password.
			if (keypass == null) {
				keypass = readNewPassword(Msg.getString("K0117", //$NON-NLS-1$
						alias), Msg.getString("K0118"), storepass, null); //$NON-NLS-1$
			}

			KeyPairGenerator keyPairGenerator = KeyPairGenerator
					.getInstance(keyalg);
			SecureRandom secureRandom = new SecureRandom();
			// keysize is handed to the generator unchecked, so a size the algorithm rejects
			// surfaces as a GeneralSecurityException.
			keyPairGenerator.initialize(keysize, secureRandom);
			KeyPair keyPair = keyPairGenerator.genKeyPair();

			PublicKey publicKey = keyPair.getPublic();
			PrivateKey privateKey = keyPair.getPrivate();

			/* Generate Certificate. */
			long val = System.currentTimeMillis();
			Date notBefore = new Date(val);
			// The long cast keeps the product from overflowing int: 90 days is 90 * 3600 * 24 *
			// 1000 = 7,776,000,000 ms, which is above Integer.MAX_VALUE.
			val += ((long) validity) * 3600L * 24L * 1000L;
			Date notAfter = new Date(val);
			com.ibm.oti.security.provider.X509Certificate certificate = com.ibm.oti.security.provider.X509Certificate
					.certificateFromData(publicKey, dname, notBefore, notAfter);

			// The provider's certificate is signed and encoded, then parsed back through
			// CertificateFactory so the store receives a standard Certificate object.
			byte[] data = certificate.getSignedAndEncoded(sigalg, privateKey);
			ByteArrayInputStream bais = new ByteArrayInputStream(data);
			CertificateFactory cf = CertificateFactory.getInstance("X.509"); //$NON-NLS-1$
			Certificate cert = cf.generateCertificate(bais);

			Certificate[] chain = new Certificate[1];
			chain[0] = cert;
			keystore.setKeyEntry(alias, privateKey, keypass.toCharArray(),
					chain);

			OutputStream keystoreoutput = new FileOutputStream(keystorefile);
			keystore.store(keystoreoutput, storepass.toCharArray());
			keystoreoutput.close();
			if (verbose) {
				stdout.println(Msg.getString("K010f", //$NON-NLS-1$
						keystorefile.getAbsolutePath()));
			}
		} catch (FileNotFoundException e) {
			throw new KeyToolException(Msg.getString("K011b", keystorename)); //$NON-NLS-1$
		} catch (IOException e) {
			throw new KeyToolException(e.toString());
		} catch (GeneralSecurityException e) {
			throw new KeyToolException(e.toString());
		}
	}

	/**
	 * Prints the usage text built from message resources; it is also the output of any option that
	 * lacks a value.
	 */
	private void cmdHelpImpl() {
		StringBuffer buf = new StringBuffer();
		buf.append("\n(c) Copyright Example Vendor 2001 All Rights Reserved\n"); //$NON-NLS-1$
		buf.append("US Government Users Restricted Rights - Use, duplication or disclosure\n"); //$NON-NLS-1$
		buf.append("restricted by GSA ADP Schedule Contract with Example Vendor.\n\n"); //$NON-NLS-1$
		buf.append(Msg.getString("K011f")); //$NON-NLS-1$
		buf.append(Msg.getString("K0120")); //$NON-NLS-1$
		buf.append(Msg.getString("K0121")); //$NON-NLS-1$
		buf.append(Msg.getString("K0122")); //$NON-NLS-1$
		buf.append(Msg.getString("K0123")); //$NON-NLS-1$
		buf.append(Msg.getString("K0124")); //$NON-NLS-1$
		buf.append(Msg.getString("K0125")); //$NON-NLS-1$
		buf.append(Msg.getString("K0123")); //$NON-NLS-1$
		buf.append(Msg.getString("K0124")); //$NON-NLS-1$
		buf.append(Msg.getString("K0126")); //$NON-NLS-1$
		buf.append(Msg.getString("K0127")); //$NON-NLS-1$
		buf.append(Msg.getString("K0124")); //$NON-NLS-1$
		buf.append(Msg.getString("K0128")); //$NON-NLS-1$
		buf.append(Msg.getString("K0129")); //$NON-NLS-1$
		buf.append(Msg.getString("K012a")); //$NON-NLS-1$
		buf.append(Msg.getString("K0123")); //$NON-NLS-1$
		buf.append(Msg.getString("K0124")); //$NON-NLS-1$
		buf.append(Msg.getString("K012b")); //$NON-NLS-1$
		buf.append(Msg.getString("K012d")); //$NON-NLS-1$
		buf.append(Msg.getString("K012e")); //$NON-NLS-1$
		buf.append(Msg.getString("K0123")); //$NON-NLS-1$
		buf.append(Msg.getString("K0124")); //$NON-NLS-1$
		buf.append(Msg.getString("K012f")); //$NON-NLS-1$
		buf.append(Msg.getString("K0130")); //$NON-NLS-1$
		buf.append(Msg.getString("K0123")); //$NON-NLS-1$
		buf.append(Msg.getString("K0124")); //$NON-NLS-1$
		buf.append(Msg.getString("K0131")); //$NON-NLS-1$
		buf.append(Msg.getString("K0132")); //$NON-NLS-1$
		buf.append(Msg.getString("K0123")); //$NON-NLS-1$
		buf.append(Msg.getString("K0124")); //$NON-NLS-1$
		buf.append(Msg.getString("K0133")); //$NON-NLS-1$
		buf.append(Msg.getString("K0123")); //$NON-NLS-1$
		buf.append(Msg.getString("K0124")); //$NON-NLS-1$
		buf.append(Msg.getString("K0134")); //$NON-NLS-1$
		buf.append(Msg.getString("K0135")); //$NON-NLS-1$
		buf.append(Msg.getString("K0136")); //$NON-NLS-1$
		buf.append(Msg.getString("K0123")); //$NON-NLS-1$
		buf.append(Msg.getString("K0124")); //$NON-NLS-1$
		buf.append(Msg.getString("K0137")); //$NON-NLS-1$
		buf.append(Msg.getString("K0123")); //$NON-NLS-1$
		buf.append(Msg.getString("K0124")); //$NON-NLS-1$
		stdout.print(buf.toString());
	}

	/**
	 * Returns the certificate input: the named file, or standard input when -file is absent.
	 */
	private InputStream openCertificate() throws IOException, KeyToolException {
		InputStream input;
		if (filename == null) {
			input = System.in;
			/*
			 * Use an empty stream when nothing is waiting on standard input.
			 */
			if (input.available() == 0) {
				input = new ByteArrayInputStream(new byte[0]);
			}
		} else {
			file = new File(filename);
			// Checked here so a missing file gives the named K013a message rather than a generic
			// I/O error.
			if (!file.exists()) {
				throw new KeyToolException(Msg.getString("K013a", //$NON-NLS-1$
						filename));
			}
			input = new FileInputStream(file);
		}
		return input;
	}

	/**
	 * Imports a certificate. An alias not yet in the store becomes a trusted-certificate entry; an
	 * alias holding a key entry takes a certificate reply that replaces that key's chain. An
	 * existing certificate entry is refused.
	 */
	private void cmdImportImpl() throws KeyToolException {
		try {
			checkGlobalOptions();
			openKeyStore(true, true);

			if (alias == null) {
				alias = "mykey"; //$NON-NLS-1$
			}

			boolean isCertificateEntry = true;
			Key key = null;
			if (keystore.containsAlias(alias)) {
				if (keystore.isCertificateEntry(alias)) {
					throw new KeyToolException(Msg.getString("K0116", //$NON-NLS-1$
							alias));
				}
				// The private key has to be read before the reply is parsed, because the entry is
				// rewritten with the same key and keypass.
				key = getKey();
				isCertificateEntry = false;
			}

			InputStream input = openCertificate();

			// cacerts is read from the running Java's lib/security/cacerts with a null password,
			// so it loads without an integrity check, and is used only for chain building and
			// trust lookups.
			if (trustcacerts) {
				try {
					cacerts = KeyStore.getInstance(KeyStore.getDefaultType());
					File fileCacerts = new File(System.getProperty("java.home"), "lib/security/cacerts"); //$NON-NLS-1$ //$NON-NLS-2$
					InputStream inputCacerts = new FileInputStream(fileCacerts);
					cacerts.load(inputCacerts, null);
					inputCacerts.close();
				} catch (KeyStoreException e) {
					throw new KeyToolException(Msg.getString(
							"K013b", e)); //$NON-NLS-1$
				} catch (Exception e) {
					throw new KeyToolException(e.toString());
				}
			}

			boolean res;
			if (isCertificateEntry) {
				res = importTrustedCertificate(alias, input);
			} else {
				res = importCertificateReply(alias, input, (PrivateKey) key,
						keypass);
			}
			// The store is saved only when the import went through; a declined prompt returns
			// false and leaves the file untouched.
			if (res) {
				OutputStream keystoreoutput = new FileOutputStream(keystorefile);
				keystore.store(keystoreoutput, storepass.toCharArray());
				keystoreoutput.close();
				if (verbose && isCertificateEntry) {
					stdout.println(Msg.getString("K013c", //$NON-NLS-1$
							alias));
				} else if (verbose && !isCertificateEntry) {
					stdout.println(Msg.getString("K013d", //$NON-NLS-1$
							alias));
				}
			}
		} catch (FileNotFoundException e) {
			throw new KeyToolException(Msg.getString("K010c", keystorename)); //$NON-NLS-1$
		} catch (IOException e) {
			throw new KeyToolException(e.toString());
		} catch (GeneralSecurityException e) {
			throw new KeyToolException(e.toString());
		}
	}

	/**
	 * Ensures alias (defaulting to "mykey") names an existing key entry, not a certificate entry,
	 * before a command reads its private key.
	 */
	private void checkKeyEntry() throws GeneralSecurityException,
			KeyToolException {
		if (alias == null) {
			alias = "mykey"; //$NON-NLS-1$
		}
		if (!keystore.containsAlias(alias)) {
			throw new KeyToolException(Msg.getString("K0112", //$NON-NLS-1$
					alias));
		}
		if (!keystore.isKeyEntry(alias)) {
			throw new KeyToolException(Msg.getString("K0145", //$NON-NLS-1$
					alias));
		}
	}

	/**
	 * Copies a key entry to the new alias dest with the same certificate chain, protected by
	 * passnew.
	 */
	private void cmdKeyCloneImpl() throws KeyToolException {
		try {
			checkGlobalOptions();

			openKeyStore(false, true);
			checkKeyEntry();

			if (dest == null) {
				stdout.print(Msg.getString("K013f")); //$NON-NLS-1$
				dest = getInputString();
				stdout.println();
			}
			// The copy never replaces an existing entry.
			if (keystore.containsAlias(dest)) {
				throw new KeyToolException(Msg.getString("K0140", //$NON-NLS-1$
						dest));
			}

			Key key = getKey();

			if (passnew == null) {
				// samePass and checkPass are both the source key password, so an empty line keeps
				// it while typing it out is rejected as unchanged.
				passnew = readNewPassword(Msg.getString("K0141", //$NON-NLS-1$
						dest), Msg.getString("K0142", alias), //$NON-NLS-1$
						keypass, keypass);
			}

			keystore.setKeyEntry(dest, key, passnew.toCharArray(), keystore
					.getCertificateChain(alias));
			OutputStream keystoreoutput = new FileOutputStream(keystorefile);
			keystore.store(keystoreoutput, storepass.toCharArray());
			keystoreoutput.close();
			if (verbose) {
				stdout.println(Msg.getString("K010f", //$NON-NLS-1$
						keystorefile.getAbsolutePath())
						+ "]"); //$NON-NLS-1$
			}
		} catch (FileNotFoundException e) {
			throw new KeyToolException(Msg.getString("K010c", keystorename)); //$NON-NLS-1$
		} catch (IOException e) {
			throw new KeyToolException(e.toString());
		} catch (GeneralSecurityException e) {
			throw new KeyToolException(e.toString());
		}
	}

	/**
	 * Re-stores the key entry under the same alias with passnew; the chain is carried over
	 * unchanged.
	 */
	private void cmdKeyPasswdImpl() throws KeyToolException {
		try {
			checkGlobalOptions();
			openKeyStore(false, true);
			checkKeyEntry();

			Key key = getKey();
			if (passnew == null) {
				// checkPass = keypass forces the new key password to differ from the one that just
				// unlocked the key.
				passnew = readNewPassword(Msg.getString("K0117", //$NON-NLS-1$
						alias), null, null, keypass);
			}

			keystore
					.setKeyEntry(alias, key, passnew.toCharArray(), keystore
							.getCertificateChain(alias));
			OutputStream keystoreoutput = new FileOutputStream(keystorefile);
			keystore.store(keystoreoutput, storepass.toCharArray());
			keystoreoutput.close();
			if (verbose) {
				stdout.println(Msg.getString("K010f", //$NON-NLS-1$
						keystorefile.getAbsolutePath())
						+ "]"); //$NON-NLS-1$
			}
		} catch (FileNotFoundException e) {
			throw new KeyToolException(Msg.getString("K010c", keystorename)); //$NON-NLS-1$
		} catch (IOException e) {
			throw new KeyToolException(e.toString());
		} catch (GeneralSecurityException e) {
			throw new KeyToolException(e.toString());
		}
	}

	/**
	 * Lists either every entry, with a header showing store type, provider and entry count, or
	 * only the given alias, through printAlias.
	 */
	private void cmdListImpl() throws KeyToolException {
		try {

			// Verbose and RFC output are exclusive; this is checked before the store is opened or
			// any password is asked for.
			if (verbose && rfc) {
				throw new KeyToolException(Msg.getString("K0146")); //$NON-NLS-1$
			}

			checkGlobalOptions();
			openKeyStore(false, false);

			if (alias == null) {
				stdout.println(Msg.getString("K0147", keystore.getType())); //$NON-NLS-1$
				stdout
						.println(Msg.getString("K0148", keystore.getProvider().getName())); //$NON-NLS-1$
				stdout.println();
				int res = keystore.size();
				// A count of exactly one uses the singular message K014a; any other count,
				// including zero, uses K014b with the number.
				if (res == 1) {
					stdout.println(Msg.getString("K014a")); //$NON-NLS-1$
				} else {
					stdout.println(Msg.getString("K014b", res)); //$NON-NLS-1$
				}
				stdout.println();

				Enumeration e = keystore.aliases();

				while (e.hasMoreElements()) {
					alias = (String) e.nextElement();
					printAlias(alias);
				}
			} else {
				if (!keystore.containsAlias(alias)) {
					throw new KeyToolException(Msg.getString("K0112", //$NON-NLS-1$
							alias));
				}
				printAlias(alias);
			}
		} catch (FileNotFoundException e) {
			throw new KeyToolException(Msg.getString("K010c", keystorename)); //$NON-NLS-1$
		} catch (IOException e) {
			throw new KeyToolException(e.toString());
		} catch (GeneralSecurityException e) {
			throw new KeyToolException(e.toString());
		}
	}

	/**
	 * Prints every certificate in the input, numbered from 1, without opening any key store, so no
	 * password is needed.
	 */
	private void cmdPrintCertImpl() throws KeyToolException {
		try {
			InputStream input = openCertificate();
			CertificateFactory cf = CertificateFactory.getInstance("X.509"); //$NON-NLS-1$
			
			Collection certificates = cf.generateCertificates(input);
			input.close();
			int i = 1;
			for (Iterator it = certificates.iterator(); it.hasNext();) {
				stdout.println(Msg.getString("K017e", i++)); //$NON-NLS-1$
				printVerboseCertificate((X509Certificate) it.next());
			}
		} catch (IOException e) {
			throw new KeyToolException(e.toString());
		} catch (CertificateException e) {
			throw new KeyToolException(e.toString());
		}
	}

	/**
	 * Replaces the key entry's chain with a new self-signed certificate for the existing public
	 * key, valid for validity days starting now.
	 */
	private void cmdSelfCertImpl() throws KeyToolException {
		try {
			checkGlobalOptions();
			openKeyStore(false, true);
			checkKeyEntry();
			if (keysize == -1) {
				keysize = 1024;
			}
			if (validity == -1) {
				validity = 90;
			}
			Key key = getKey();
			// Only the first certificate of the current chain is used; its public key is kept and
			// its names serve as fallback.
			X509Certificate oldCert = (X509Certificate) keystore
					.getCertificateChain(alias)[0];
			PublicKey publicKey = oldCert.getPublicKey();
			PrivateKey privateKey = (PrivateKey) key;
			if (sigalg == null) {
				if (publicKey.getAlgorithm().equalsIgnoreCase("DSA")) { //$NON-NLS-1$
					sigalg = "SHA1withDSA"; //$NON-NLS-1$
				} else if (publicKey.getAlgorithm().equalsIgnoreCase("RSA")) { //$NON-NLS-1$
					sigalg = "SHA256withRSA"; //$NON-NLS-1$
				}
			}
			/* Generate Certificate. */
			long val = System.currentTimeMillis();
			Date notBefore = new Date(val);
			val += ((long) validity) * 3600L * 24L * 1000L;
			Date notAfter = new Date(val);
			com.ibm.oti.security.provider.X509Certificate certificate = com.ibm.oti.security.provider.X509Certificate.certificateFromData(
					publicKey, dname, notBefore, notAfter);
			// Without -dname the new certificate copies the old certificate's issuer and subject
			// names instead of using the null dname.
			if (dname == null) {
				certificate.setIssuerDN(oldCert.getIssuerDN());
				certificate.setSubjectDN(oldCert.getSubjectDN());
			}

			byte[] data = certificate.getSignedAndEncoded(sigalg, privateKey);
			ByteArrayInputStream bais = new ByteArrayInputStream(data);
			CertificateFactory cf = CertificateFactory.getInstance("X.509"); //$NON-NLS-1$
			Certificate cert = cf.generateCertificate(bais);

			Certificate[] chain = new Certificate[1];
			chain[0] = cert;
			// The chain is reduced to this one certificate, and keypass comes from getKey.
			keystore.setKeyEntry(alias, privateKey, keypass.toCharArray(),
					chain);
			OutputStream keystoreoutput = new FileOutputStream(keystorefile);
			keystore.store(keystoreoutput, storepass.toCharArray());
			keystoreoutput.close();
			if (verbose) {
				stdout.println(Msg.getString("K010f", //$NON-NLS-1$
						keystorefile.getAbsolutePath()));
			}
		} catch (FileNotFoundException e) {
			throw new KeyToolException(Msg.getString("K010c", keystorename)); //$NON-NLS-1$
		} catch (IOException e) {
			throw new KeyToolException(e.toString());
		} catch (GeneralSecurityException e) {
			throw new KeyToolException(e.toString());
		}
	}

	/**
	 * Rewrites the store file protected by passnew. The store was loaded with the old password in
	 * openKeyStore, so the entries and their key passwords are carried over as they are.
	 */
	private void cmdStorePasswd() throws KeyToolException {
		try {
			checkGlobalOptions();

			openKeyStore(false, true);

			if (passnew == null) {
				// checkPass = storepass rejects a "new" password equal to the current one.
				passnew = readNewPassword(Msg.getString("K014e"), null, //$NON-NLS-1$
						null, storepass);
			}
			OutputStream keystoreoutput = new FileOutputStream(keystorefile);
			keystore.store(keystoreoutput, passnew.toCharArray());
			keystoreoutput.close();
			if (verbose) {
				stdout.println(Msg.getString("K010f", //$NON-NLS-1$
						keystorefile.getAbsolutePath()));
			}
		} catch (FileNotFoundException e) {
			throw new KeyToolException(Msg.getString("K010c", keystorename)); //$NON-NLS-1$
		} catch (IOException e) {
			throw new KeyToolException(e.toString());
		} catch (GeneralSecurityException e) {
			throw new KeyToolException(e.toString());
		}
	}

	/**
	 * Builds a chain from certificate up to a self-signed root by depth-first search over
	 * dictionary, which maps a subject DN to the certificates with that subject. Each issuer
	 * candidate whose key verifies certificate is followed recursively, and chain receives the
	 * root first, then each certificate on the way back. Returns false when no candidate leads to
	 * a root.
	 */
	private boolean createCertificateChain(X509Certificate certificate,
			Hashtable dictionary, Vector chain) {
		if (isSelfSignedCertificate(certificate)) {
			chain.addElement(certificate);
			return true;
		}

		Principal issuer = certificate.getIssuerDN();
		Vector issuerCerts = (Vector) dictionary.get(issuer);
		if (issuerCerts == null) {
			// An issuer missing from both stores is reported on the console, and this branch
			// fails.
			stdout.println(Msg.getString("K01f1", issuer.toString())); //$NON-NLS-1$
			return false;
		} else {
			Enumeration enumeration = issuerCerts.elements();
			while (enumeration.hasMoreElements()) {
				X509Certificate x509 = (X509Certificate) enumeration
						.nextElement();
				PublicKey publicKey = x509.getPublicKey();
				try {
					certificate.verify(publicKey);
					if (createCertificateChain(x509, dictionary, chain)) {
						chain.addElement(certificate);
						return true;
					}
				} catch (Exception exception) {
					continue;
				}
			}
		}
		return false;
	}

    /**
     * Builds the full chain for replyCert from the store entries and, with -trustcacerts, from
     * cacerts, returning it leaf first and root last, or null when no chain reaches a self-signed
     * root. A non-null storeCert must have the same public key as the reply but must not be the
     * same certificate.
     */
    private Certificate[] generateCertificateChain(Certificate storeCert, Certificate replyCert) throws KeyToolException {
		try {
			if (storeCert != null) {
				PublicKey storePublicKey = storeCert.getPublicKey();
				PublicKey replyPublicKey = replyCert.getPublicKey();
				if (!Arrays.equals(storePublicKey.getEncoded(),
						replyPublicKey.getEncoded())) {
					throw new KeyToolException(Msg.getString("K0151")); //$NON-NLS-1$
				}
				if (storeCert.equals(replyCert)) {
					throw new KeyToolException(Msg.getString("K0152")); //$NON-NLS-1$
				}
			}

			Hashtable dictionary = new Hashtable();
			// The dictionary collects certificates from both sources under their subject DNs, so
			// chain building can draw on either store.
			if (keystore.size() > 0) {
				generateKeystoreDictionary(keystore, dictionary);
			}
			if (trustcacerts && cacerts != null && cacerts.size() > 0) {
				generateKeystoreDictionary(cacerts, dictionary);
			}

			Vector chain = new Vector();
			createCertificateChain((X509Certificate) replyCert, dictionary,
					chain);
			if (chain.size() > 0) {
                Iterator iter = chain.iterator();
                Certificate[] res = new Certificate[chain.size()];
                // createCertificateChain fills the vector root first, so it is copied backwards.
                // Example: [root, inter, reply] becomes [reply, inter, root].
                int i = res.length;
                while(iter.hasNext())
                {
                    res[--i] = (Certificate)iter.next();
                }
                return res;
			}
			return null;
		} catch (KeyStoreException kse) {
			throw new KeyToolException(kse.toString());
		}
	}

	/**
	 * Adds each entry's certificate of the given store to dictionary, grouped by subject DN, in a
	 * vector that holds each distinct certificate once.
	 */
	private void generateKeystoreDictionary(KeyStore keystore,
			Hashtable dictionary) throws KeyToolException {
		try {
		    Enumeration enumeration = keystore.aliases();
			while (enumeration.hasMoreElements()) {
				String alias = (String) enumeration.nextElement();
				X509Certificate cert = (X509Certificate) keystore
						.getCertificate(alias);
				Principal subject = cert.getSubjectDN();
				Vector vector = (Vector) dictionary.get(subject);
				// A new vector already holds cert, so the contains test below skips it; an
				// existing vector gains cert only if it is not yet there.
				if (vector == null) {
					vector = new Vector();
					vector.addElement(cert);
				}
				if (!vector.contains(cert)) {
					vector.addElement(cert);
				}
				dictionary.put(subject, vector);
			}
		} catch (KeyStoreException kse) {
			throw new KeyToolException(kse.toString());
		}
	}

	/**
	 * Prompts for the six name parts in turn and repeats the whole round until the user confirms
	 * the shown summary. Each empty answer is replaced by the K0155 default text, and the result
	 * is formatted as "CN=..., OU=..., O=..., L=..., ST=..., C=...".
	 */
	private String getDistinguishedName() throws KeyToolException {
		String CN;
		String OU;
		String O;
		String L;
		String ST;
		String C;
		boolean result;
		do {
			stdout.println(Msg.getString("K0153")); //$NON-NLS-1$

			stdout.print(Msg.getString("K0154")); //$NON-NLS-1$
			CN = getInputString();
			if (CN.length() == 0) {
				CN = Msg.getString("K0155"); //$NON-NLS-1$
			}
			stdout.println(Msg.getString("K0156")); //$NON-NLS-1$
			stdout.print(Msg.getString("K0154")); //$NON-NLS-1$
			OU = getInputString();
			if (OU.length() == 0) {
				OU = Msg.getString("K0155"); //$NON-NLS-1$
			}
			stdout.println(Msg.getString("K0158")); //$NON-NLS-1$
			stdout.print(Msg.getString("K0154")); //$NON-NLS-1$
			O = getInputString();
			if (O.length() == 0) {
				O = Msg.getString("K0155"); //$NON-NLS-1$
			}
			stdout.println(Msg.getString("K015a")); //$NON-NLS-1$
			stdout.print(Msg.getString("K0154")); //$NON-NLS-1$
			L = getInputString();
			if (L.length() == 0) {
				L = Msg.getString("K0155"); //$NON-NLS-1$
			}
			stdout.println(Msg.getString("K015c")); //$NON-NLS-1$
			stdout.print(Msg.getString("K0154")); //$NON-NLS-1$
			ST = getInputString();
			if (ST.length() == 0) {
				ST = Msg.getString("K0155"); //$NON-NLS-1$
			}
			stdout.println(Msg.getString("K015e")); //$NON-NLS-1$
			stdout.print(Msg.getString("K0154")); //$NON-NLS-1$
			C = getInputString();
			if (C.length() == 0) {
				C = Msg.getString("K0155"); //$NON-NLS-1$
			}
			stdout.println(Msg.getString("K0160", new String[] {CN, OU, O, L, ST, C })); //$NON-NLS-1$

			stdout.print(Msg.getString("K0161")); //$NON-NLS-1$
			result = getYesOrNoReply();
			stdout.println();
		} while (result == false);

		return Msg.getString("CN={0}, OU={1}, O={2}, L={3}, ST={4}, C={5}", //$NON-NLS-1$
			new String[] { CN, OU, O, L, ST, C });
	}

	/**
	 * Returns the certificate fingerprint as colon-separated hex digits of a digest of its encoded
	 * form. An unavailable digest algorithm gives the K0162 message text instead of an exception,
	 * so a listing still completes.
	 */
	private String getFingerprintOfCertificate(Certificate certificate,
			String type) throws KeyToolException {
		byte[] res = null;
		MessageDigest mesDigest;
		try {
			res = certificate.getEncoded();
		} catch (CertificateEncodingException e) {
			throw new KeyToolException(e.toString());
		}

		try {
			mesDigest = MessageDigest.getInstance(type);
		} catch (NoSuchAlgorithmException e) {
			return Msg.getString("K0162", type); //$NON-NLS-1$
		}

		res = mesDigest.digest(res);
		return toHexString(res);
	}

	/**
	 * Reads one console line; end of input throws K0163, so prompt loops stop instead of repeating
	 * forever on null.
	 */
	private String getInputString() throws KeyToolException {
		String input = null;
		try {
			input = stdin.readLine();
		} catch (IOException e) {
			throw new KeyToolException(e.toString());
		}
		if (input == null) {
			throw new KeyToolException(Msg.getString("K0163")); //$NON-NLS-1$
		}

		return input;
	}

	/**
	 * Reads replies until one matches K0164_1 or K0164_2 (returns true), ignoring case. A match
	 * with K0164_3 or K0164_4, or an empty line, returns false, and any other text reads another
	 * line.
	 */
	private boolean getYesOrNoReply() throws KeyToolException {
		for (String res = getInputString(); !(res
				.equalsIgnoreCase(Msg.getString("K0164_1")) || res //$NON-NLS-1$
				.equalsIgnoreCase(Msg.getString("K0164_2"))); res = getInputString()) { //$NON-NLS-1$ //$NON-NLS-2$
			if (res.equalsIgnoreCase(Msg.getString("K0164_3")) || res //$NON-NLS-1$
					.equalsIgnoreCase(Msg.getString("K0164_4"))) //$NON-NLS-1$
			{
				return false;
			}
			if (res.length() == 0) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Replaces the chain of a key entry with the one in a certificate reply. A single certificate
	 * gets its chain built from the known stores; several are taken as the full chain and checked
	 * by checkCertificateChainReply. Returns false when no chain results or the user declines.
	 */
	private boolean importCertificateReply(String alias, InputStream input,
			PrivateKey privateKey, String keypass) throws KeyToolException {
		try {
			Certificate oldCertificate = keystore.getCertificate(alias);

			CertificateFactory cf = CertificateFactory.getInstance("X.509"); //$NON-NLS-1$
			Collection elems = cf.generateCertificates(input);
			input.close();
			// A reply holding no certificate at all fails with K0165 before any chain logic runs.
			if (elems.isEmpty()) {
				throw new KeyToolException(Msg.getString("K0165")); //$NON-NLS-1$
			}
			
			Iterator iter = elems.iterator();
			X509Certificate[] chainX509 = new X509Certificate[elems.size()];
			int i = 0;
			while (iter.hasNext()) {
				chainX509[i] = (X509Certificate) iter.next();
				i++;
			}
			
			Certificate[] chain;			
			if (chainX509.length == 1) {
				chain = generateCertificateChain(oldCertificate, chainX509[0]);
			} else {
				chain = checkCertificateChainReply(oldCertificate, chainX509);
			}
			if (chain != null) {
				// The private key is stored again with the same key password, so only the chain
				// changes.
				keystore.setKeyEntry(alias, privateKey, keypass
						.toCharArray(), chain);
				return true;
			}
			return false;
		} catch (CertificateException ce) {
			throw new KeyToolException(ce.toString());
		} catch (IOException ioe) {
			throw new KeyToolException(ioe.toString());
		} catch (KeyStoreException kse) {
			throw new KeyToolException(kse.toString());
		}
	}

	/**
	 * Reads one certificate and adds it as a trusted entry. Unless -noprompt is set, the user must
	 * confirm when the same certificate is already in the store or in cacerts, and also when it
	 * cannot be linked to a known root. Returns false when the user declines.
	 */
	private boolean importTrustedCertificate(String alias, InputStream input)
			throws KeyToolException {

		X509Certificate x509 = null;
		try {
			CertificateFactory cf = CertificateFactory.getInstance("X.509"); //$NON-NLS-1$
			x509 = (X509Certificate) cf.generateCertificate(input);
			input.close();
		} catch (ClassCastException e) {
			throw new KeyToolException(Msg.getString("K0166")); //$NON-NLS-1$
		} catch (CertificateException e) {
			throw new KeyToolException(Msg.getString("K0166")); //$NON-NLS-1$
		} catch (IOException ioe) {
			throw new KeyToolException(ioe.toString());
		}

		try {
			// With -noprompt the certificate is stored directly, without duplicate checks or chain
			// verification.
			if (noprompt) {
				keystore.setCertificateEntry(alias, x509);
				return true;
			}
			String res = keystore.getCertificateAlias(x509);
			if (res != null) {
				stdout.println(Msg.getString("K0168", res)); //$NON-NLS-1$
				stdout.print(Msg.getString("K0169")); //$NON-NLS-1$
				if (!getYesOrNoReply()) {
					return false;
				}
				stdout.println();
			} else if (cacerts != null) {
				res = cacerts.getCertificateAlias(x509);
				if (res != null) {
					stdout.println(Msg.getString("K016a")); //$NON-NLS-1$
					stdout.print(Msg.getString("K016b")); //$NON-NLS-1$
					if (!getYesOrNoReply()) {
						return false;
					}
					stdout.println();
				}
			}

			if (res == null) {
				Certificate[] chain = null;
				// A self-signed certificate must verify with its own key, or the
				// GeneralSecurityException aborts the import. Its chain stays null, so it still
				// goes to the confirmation below.
				if (isSelfSignedCertificate(x509)) {
					PublicKey publicKey = x509.getPublicKey();
					x509.verify(publicKey);
				} else {
					chain = generateCertificateChain(null, x509);
				}

				if (chain == null) {
					printVerboseCertificate(x509);
					stdout.print(Msg.getString("K016c")); //$NON-NLS-1$
					if (!getYesOrNoReply()) {
						return false;
					}
					stdout.println();
				}
			}

			keystore.setCertificateEntry(alias, x509);
			return true;
		} catch (GeneralSecurityException kse) {
			throw new KeyToolException(kse.toString());
		}
	}

	/**
	 * Compares names only; the signature is not checked here.
	 */
	private boolean isSelfSignedCertificate(X509Certificate cert) {
		return cert.getSubjectDN().equals(cert.getIssuerDN());
	}

	/**
	 * A certificate counts as trusted when it is already an entry in the store, or, with
	 * -trustcacerts and cacerts loaded, an entry there.
	 */
	private boolean isTrustedCertificate(Certificate cert)
			throws KeyToolException {
		try {
			String res = keystore.getCertificateAlias(cert);
			if (res != null) {
				return true;
			}
			if (trustcacerts && cacerts != null) {
				res = cacerts.getCertificateAlias(cert);
				if (res != null) {
					return true;
				}
			}
			return false;
		} catch (KeyStoreException kse) {
			throw new KeyToolException(kse.toString());
		}
	}

	/**
	 * argv[0] must be one of the command words and sets cmd; every later element is an option, and
	 * most options take the next element as their value. An option with no value left, or an
	 * unparseable -keysize or -validity, prints help and exits with status 0. Passwords shorter
	 * than LENGTH_OF_PASSWORD and unknown options throw.
	 */
	private void parser(String[] argv) throws KeyToolException {
		if (argv[0].equals("-help")) { //$NON-NLS-1$
			cmd = "help"; //$NON-NLS-1$
		} else if (argv[0].equals("-certreq")) { //$NON-NLS-1$
			cmd = "certreq"; //$NON-NLS-1$
		} else if (argv[0].equals("-delete")) { //$NON-NLS-1$
			cmd = "delete"; //$NON-NLS-1$
		} else if (argv[0].equals("-export")) { //$NON-NLS-1$
			cmd = "export"; //$NON-NLS-1$
		} else if (argv[0].equals("-genkey")) { //$NON-NLS-1$
			cmd = "genkey"; //$NON-NLS-1$
		} else if (argv[0].equals("-import")) { //$NON-NLS-1$
			cmd = "import"; //$NON-NLS-1$
		} else if (argv[0].equals("-keyclone")) { //$NON-NLS-1$
			cmd = "keyclone"; //$NON-NLS-1$
		} else if (argv[0].equals("-keypasswd")) { //$NON-NLS-1$
			cmd = "keypasswd"; //$NON-NLS-1$
		} else if (argv[0].equals("-list")) { //$NON-NLS-1$
			cmd = "list"; //$NON-NLS-1$
		} else if (argv[0].equals("-printcert")) { //$NON-NLS-1$
			cmd = "printcert"; //$NON-NLS-1$
		} else if (argv[0].equals("-selfcert")) { //$NON-NLS-1$
			cmd = "selfcert"; //$NON-NLS-1$
		} else if (argv[0].equals("-storepasswd")) { //$NON-NLS-1$
			cmd = "storepasswd"; //$NON-NLS-1$
		} else {
			throw new KeyToolException(Msg.getString("K016d", argv[0])); //$NON-NLS-1$
		}

		for (int i = 1; i < argv.length; i++) {
			if (argv[i].equals("-alias")) { //$NON-NLS-1$
				// Moves onto the option's value; reaching argv.length means the value is missing.
				i++;
				if (i == argv.length) {
					cmdHelpImpl();
					System.exit(0);
				}
				alias = argv[i];
			} else if (argv[i].equals("-dest")) { //$NON-NLS-1$
				i++;
				if (i == argv.length) {
					cmdHelpImpl();
					System.exit(0);
				}
				dest = argv[i];
			} else if (argv[i].equals("-dname")) { //$NON-NLS-1$
				i++;
				if (i == argv.length) {
					cmdHelpImpl();
					System.exit(0);
				}
				dname = argv[i];
			} else if (argv[i].equals("-file")) { //$NON-NLS-1$
				i++;
				if (i == argv.length) {
					cmdHelpImpl();
					System.exit(0);
				}
				filename = argv[i];
			} else if (argv[i].equals("-keyalg")) { //$NON-NLS-1$
				i++;
				if (i == argv.length) {
					cmdHelpImpl();
					System.exit(0);
				}
				keyalg = argv[i];
			} else if (argv[i].equals("-keypass")) { //$NON-NLS-1$
				i++;
				if (i == argv.length) {
					cmdHelpImpl();
					System.exit(0);
				}
				keypass = argv[i];
				// Supplied passwords are length-checked at once, whereas ones typed at prompts are
				// checked later by openKeyStore or readNewPassword.
				if (keypass.length() < LENGTH_OF_PASSWORD) {
					throw new KeyToolException(Msg.getString("K016e")); //$NON-NLS-1$
				}
			} else if (argv[i].equals("-keysize")) { //$NON-NLS-1$
				i++;
				if (i == argv.length) {
					cmdHelpImpl();
					System.exit(0);
				}

				try {
					keysize = Integer.parseInt(argv[i]);
				} catch (NumberFormatException e) // check syntax!
				{
					cmdHelpImpl();
					System.exit(0);
				}
			} else if (argv[i].equals("-keystore")) { //$NON-NLS-1$
				i++;
				if (i == argv.length) {
					cmdHelpImpl();
					System.exit(0);
				}
				keystorename = argv[i];
			} else if (argv[i].equals("-new")) { //$NON-NLS-1$
				i++;
				if (i == argv.length) {
					cmdHelpImpl();
					System.exit(0);
				}
				passnew = argv[i];
				if (passnew.length() < LENGTH_OF_PASSWORD) {
					throw new KeyToolException(Msg.getString("K016f")); //$NON-NLS-1$
				}
			} else if (argv[i].equals("-noprompt")) { //$NON-NLS-1$
				noprompt = true;
			} else if (argv[i].equals("-rfc")) { //$NON-NLS-1$
				rfc = true;
			} else if (argv[i].equals("-provider")) { //$NON-NLS-1$
				i++;
				if (i == argv.length) {
					cmdHelpImpl();
					System.exit(0);
				}
				provider = argv[i];
			} else if (argv[i].equals("-sigalg")) { //$NON-NLS-1$
				i++;
				if (i == argv.length) {
					cmdHelpImpl();
					System.exit(0);
				}
				sigalg = argv[i];
			} else if (argv[i].equals("-storetype")) { //$NON-NLS-1$
				i++;
				if (i == argv.length) {
					cmdHelpImpl();
					System.exit(0);
				}
				storetype = argv[i];
			} else if (argv[i].equals("-storepass")) { //$NON-NLS-1$
				i++;
				if (i == argv.length) {
					cmdHelpImpl();
					System.exit(0);
				}
				storepass = argv[i];
				if (storepass.length() < LENGTH_OF_PASSWORD) {
					throw new KeyToolException(Msg.getString("K0170")); //$NON-NLS-1$
				}
			} else if (argv[i].equals("-trustcacerts")) { //$NON-NLS-1$
				trustcacerts = true;
			} else if (argv[i].equals("-v")) { //$NON-NLS-1$
				verbose = true;
			} else if (argv[i].equals("-validity")) { //$NON-NLS-1$
				i++;
				if (i == argv.length) {
					cmdHelpImpl();
					System.exit(0);
				}
				try {
					validity = Integer.parseInt(argv[i]);
				} catch (NumberFormatException e) // check syntax!
				{
					cmdHelpImpl();
					System.exit(0);
				}
			} else {
				throw new KeyToolException(
						Msg.getString("K0171", argv[i])); //$NON-NLS-1$
			}
		}
	}

	/**
	 * Prints subject, issuer, serial number in hexadecimal, the validity dates and the MD5 and SHA
	 * fingerprints of one certificate.
	 */
	private void printVerboseCertificate(X509Certificate certificate)
			throws KeyToolException {
		stdout.println(Msg.getString("K0172", certificate //$NON-NLS-1$
				.getSubjectDN()));
		stdout.println(Msg.getString("K0173", certificate //$NON-NLS-1$
				.getIssuerDN()));
		stdout.println(Msg.getString("K0174", //$NON-NLS-1$
				certificate.getSerialNumber().toString(16)));
		stdout.print(Msg.getString("K0175", certificate.getNotBefore())); //$NON-NLS-1$
		stdout.println(Msg.getString("K0176", certificate.getNotAfter())); //$NON-NLS-1$
		stdout.println(Msg.getString("K0177")); //$NON-NLS-1$
		stdout.println(Msg.getString("K0178", //$NON-NLS-1$
				getFingerprintOfCertificate(certificate, "MD5"))); //$NON-NLS-1$
		stdout.println(Msg.getString("K0179", //$NON-NLS-1$
				getFingerprintOfCertificate(certificate, "SHA"))); //$NON-NLS-1$
		stdout.println();
	}

	/**
	 * Prints one entry: full details or base64 text for each certificate when verbose or rfc is
	 * set, otherwise a single summary line with type and MD5 fingerprint.
	 */
	private void printAlias(String alias) throws KeyToolException {
		try {
			// A PKCS12 store read without a password hides its certificates.
			if (keystore.getCertificate(alias) == null) {
				throw new KeyToolException(Msg.getString("K010a")); //$NON-NLS-1$
			}
			if (verbose || rfc) {
				stdout.println(Msg.getString("K017a", alias)); //$NON-NLS-1$
				// Key entries show their whole chain, numbered from 1; certificate entries show
				// their one certificate.
				if (keystore.isKeyEntry(alias)) {
					Certificate[] certificate = keystore
							.getCertificateChain(alias);
					stdout.println(Msg.getString("K017b", //$NON-NLS-1$
							keystore.getCreationDate(alias)));
					stdout.println(Msg.getString("K017c")); //$NON-NLS-1$
					int length = certificate.length;
					stdout.println(Msg.getString("K017d", length)); //$NON-NLS-1$
					stdout.println();
					if (verbose) {
						for (int i = 0; i < length; i++) {
							stdout.println(Msg.getString("K017e", i + 1)); //$NON-NLS-1$
							printVerboseCertificate((X509Certificate) certificate[i]);
						}
					} else {
						for (int i = 0; i < length; i++) {
							stdout.println(Msg.getString("K017e", i + 1)); //$NON-NLS-1$
							stdout.println(new String(
									writeInternetRFC1421Standard(certificate[i]), "ISO8859_1")); //$NON-NLS-1$
							stdout.println();
						}
					}
				} else {
					Certificate certificate = keystore.getCertificate(alias);
					stdout.println(Msg.getString("K017b", //$NON-NLS-1$
							keystore.getCreationDate(alias)));
					stdout.println(Msg.getString("K017f")); //$NON-NLS-1$
					stdout.println();
					if (verbose) {
						printVerboseCertificate((X509Certificate) certificate);
					} else {
						stdout.println(new String(
								writeInternetRFC1421Standard(certificate), "ISO8859_1")); //$NON-NLS-1$
						stdout.println();
					}
				}
				stdout.println("------------------------------------------------"); //$NON-NLS-1$
				stdout.println();
			} else {
				stdout.print(alias + ", "); //$NON-NLS-1$
				X509Certificate certificate = (X509Certificate) keystore
						.getCertificate(alias);
				stdout.print(keystore.getCreationDate(alias) + ", "); //$NON-NLS-1$
				if (keystore.isKeyEntry(alias)) {
					stdout.println(Msg.getString("K0180")); //$NON-NLS-1$
				} else {
					stdout.println(Msg.getString("K0181")); //$NON-NLS-1$
				}
				stdout.println(Msg.getString("K0182")); //$NON-NLS-1$
				stdout.println(Msg.getString("K0178", //$NON-NLS-1$
						getFingerprintOfCertificate(certificate, "MD5"))); //$NON-NLS-1$
				stdout.println();
			}
		} catch (KeyStoreException kse) {
			throw new KeyToolException(kse.toString());
		} catch (IOException e) {
			throw new KeyToolException(e.toString());
		}
	}

	/**
	 * Builds a fresh instance per invocation, since all options live in instance fields.
	 */
	public static void main(String[] argv) {
		new KeyTool().run(argv);
	}

	/**
	 * Runs one command: no arguments prints help and exits, otherwise it parses the options and
	 * calls the matching command method. A KeyToolException is printed as K0184 and not rethrown,
	 * so the method returns normally after a failure.
	 */
	public void run(String[] argv) {

		if (argv.length == 0) {
			cmdHelpImpl();
			System.exit(0);
		}

		try {
			parser(argv);

			if (cmd.equals("help")) { //$NON-NLS-1$
				cmdHelpImpl();
			} else if (cmd.equals("certreq")) { //$NON-NLS-1$
				cmdCertReqImpl();
			} else if (cmd.equals("delete")) { //$NON-NLS-1$
				cmdDeleteImpl();
			} else if (cmd.equals("export")) { //$NON-NLS-1$
				cmdExportImpl();
			} else if (cmd.equals("genkey")) { //$NON-NLS-1$
				cmdGenKeyImpl();
			} else if (cmd.equals("import")) { //$NON-NLS-1$
				cmdImportImpl();
			} else if (cmd.equals("keyclone")) { //$NON-NLS-1$
				cmdKeyCloneImpl();
			} else if (cmd.equals("keypasswd")) { //$NON-NLS-1$
				cmdKeyPasswdImpl();
			} else if (cmd.equals("list")) { //$NON-NLS-1$
				cmdListImpl();
			} else if (cmd.equals("printcert")) { //$NON-NLS-1$
				cmdPrintCertImpl();
			} else if (cmd.equals("selfcert")) { //$NON-NLS-1$
				cmdSelfCertImpl();
			} else if (cmd.equals("storepasswd")) { //$NON-NLS-1$
				cmdStorePasswd();
			} else {
				cmdHelpImpl();
			}
		} catch (KeyToolException e) {
			stdout.println(Msg.getString("K0184", e.getMessage())); //$NON-NLS-1$
		}
	}

	/**
	 * Formats bytes as two-digit lowercase hex pairs joined by colons; the last byte is written
	 * after the loop so no trailing colon appears. Example: {0x0A, 0xFF} gives "0a:ff".
	 */
	private String toHexString(byte[] buf) {
		StringBuffer res = new StringBuffer();
		int i = 0;
		for (i = 0; i < buf.length - 1; i++) {
			// Integer.toHexString drops leading zeros, so values below 0x10 get a '0' prefix to
			// keep two digits.
			if ((buf[i] & 0xFF) < 0x10) {
				res.append('0');
			}
			res.append(Integer.toHexString(buf[i] & 0xFF));
			res.append(':');
		}
		if ((buf[i] & 0xFF) < 0x10) {
			res.append('0');
		}
		res.append(Integer.toHexString(buf[i] & 0xFF));
		return res.toString();
	}

	/**
	 * Returns the certificate as base64 text between BEGIN and END CERTIFICATE lines. The text is
	 * wrapped at 76 characters, so 1000 encoded bytes give 13 full lines and a final line of 12.
	 */
	private byte[] writeInternetRFC1421Standard(Certificate cert)
			throws IOException, KeyToolException {
		/* Format of Internet RFC #1421 output */
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out
				.write("-----BEGIN CERTIFICATE-----\n".getBytes("ISO8859_1")); //$NON-NLS-1$ //$NON-NLS-2$
		try {
			byte[] encoded = BASE64Encoder.encode(cert.getEncoded());
			for (int i = 0, len; i < encoded.length; i += len) {
				len = (i + 76 > encoded.length) ? encoded.length - i : 76;
				out.write(encoded, i, len);
				out.write('\n');
			}
		} catch (CertificateEncodingException e) {
			throw new KeyToolException(e.toString());
		}
		out
				.write("-----END CERTIFICATE-----\n".getBytes("ISO8859_1")); //$NON-NLS-1$ //$NON-NLS-2$
		return out.toByteArray();

	}
}
