package com.ibm.oti.security.provider;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.Principal;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.SignatureException;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import javax.security.auth.x500.X500Principal;

/**
 * An X.509 certificate under construction: a public key, issuer and subject names and a validity
 * period, which getSignedAndEncoded signs into the DER of a whole certificate. Its static DER
 * helpers serve the PKCS#10 request too.
 */
public class X509Certificate extends Certificate {

	private static final long serialVersionUID = 1L;

	/** Object identifiers of the signature algorithms, keyed by their upper-case names. */
	private static final Map<String, String> SIGNATURE_OIDS = Map.of(
			"SHA1WITHDSA", "1.2.840.10040.4.3", //$NON-NLS-1$ //$NON-NLS-2$
			"SHA256WITHDSA", "2.16.840.1.101.3.4.3.2", //$NON-NLS-1$ //$NON-NLS-2$
			"MD5WITHRSA", "1.2.840.113549.1.1.4", //$NON-NLS-1$ //$NON-NLS-2$
			"SHA1WITHRSA", "1.2.840.113549.1.1.5", //$NON-NLS-1$ //$NON-NLS-2$
			"SHA256WITHRSA", "1.2.840.113549.1.1.11", //$NON-NLS-1$ //$NON-NLS-2$
			"SHA384WITHRSA", "1.2.840.113549.1.1.12", //$NON-NLS-1$ //$NON-NLS-2$
			"SHA512WITHRSA", "1.2.840.113549.1.1.13", //$NON-NLS-1$ //$NON-NLS-2$
			"SHA1WITHECDSA", "1.2.840.10045.4.1", //$NON-NLS-1$ //$NON-NLS-2$
			"SHA256WITHECDSA", "1.2.840.10045.4.3.2", //$NON-NLS-1$ //$NON-NLS-2$
			"SHA384WITHECDSA", "1.2.840.10045.4.3.3"); //$NON-NLS-1$ //$NON-NLS-2$

	/** 2050-01-01T00:00:00Z: validity dates from then on are GeneralizedTime, earlier UTCTime. */
	private static final long GENERALIZED_TIME_FROM = 2524608000000L;

	private final PublicKey publicKey;
	private final Date notBefore;
	private final Date notAfter;
	private X500Principal issuer;
	private X500Principal subject;
	private byte[] encoded;

	private X509Certificate(PublicKey publicKey, X500Principal name,
			Date notBefore, Date notAfter) {
		super("X.509"); //$NON-NLS-1$
		this.publicKey = publicKey;
		// Issuer and subject start equal, so the certificate is self-signed unless setIssuerDN
		// changes the issuer.
		this.issuer = name;
		this.subject = name;
		this.notBefore = notBefore;
		this.notAfter = notAfter;
	}

	/**
	 * A new unsigned certificate for publicKey whose issuer and subject are both dname. A null
	 * dname leaves both unset for setIssuerDN and setSubjectDN; one that is no X.500 name is an
	 * IOException.
	 */
	public static X509Certificate certificateFromData(PublicKey publicKey,
			String dname, Date notBefore, Date notAfter) throws IOException {
		try {
			// With a null dname, both names must be set before getSignedAndEncoded, which encodes
			// them.
			return new X509Certificate(publicKey, dname == null ? null
					: new X500Principal(dname), notBefore, notAfter);
		} catch (IllegalArgumentException e) {
			// X500Principal rejects a malformed name with IllegalArgumentException; callers see it
			// as an IOException with the same message.
			throw new IOException(e.getMessage());
		}
	}

	public void setIssuerDN(Principal issuer) {
		// Any Principal is carried over by its name alone. A name that is no X.500 name throws
		// IllegalArgumentException.
		this.issuer = new X500Principal(issuer.getName());
	}

	public void setSubjectDN(Principal subject) {
		this.subject = new X500Principal(subject.getName());
	}

	/**
	 * Signs the certificate with sigalg and privateKey and returns its DER, which getEncoded gives
	 * from then on.
	 */
	public byte[] getSignedAndEncoded(String sigalg, PrivateKey privateKey)
			throws GeneralSecurityException {
		// The serial lies in 1..Integer.MAX_VALUE, so it is always positive. toByteArray adds a
		// leading zero when the top bit is set (128 gives 00 80), which keeps the INTEGER
		// positive.
		BigInteger serial = BigInteger.valueOf(1 + new SecureRandom()
				.nextInt(Integer.MAX_VALUE));
		// TBSCertificate without an explicit version, in the fixed order serial, signature,
		// issuer, validity, subject, key. signed() builds the outer AlgorithmIdentifier from the
		// same sigalg, so both identifiers match.
		byte[] tbs = der(0x30, der(0x02, serial.toByteArray()),
				algorithmIdentifier(sigalg), issuer.getEncoded(), der(0x30,
						time(notBefore), time(notAfter)), subject.getEncoded(),
				publicKey.getEncoded());
		encoded = signed(tbs, sigalg, privateKey);
		// Callers get a copy; the kept encoding cannot be altered through it.
		return encoded.clone();
	}

	public byte[] getEncoded() throws CertificateEncodingException {
		if (encoded == null) {
			throw new CertificateEncodingException("Certificate is not signed"); //$NON-NLS-1$
		}
		return encoded.clone();
	}

	public void verify(PublicKey key) throws CertificateException,
			NoSuchAlgorithmException, InvalidKeyException,
			NoSuchProviderException, SignatureException {
		// The platform parser checks the signature. Before signing, getEncoded throws
		// CertificateEncodingException, which is a CertificateException.
		parse().verify(key);
	}

	public void verify(PublicKey key, String sigProvider)
			throws CertificateException, NoSuchAlgorithmException,
			InvalidKeyException, NoSuchProviderException, SignatureException {
		parse().verify(key, sigProvider);
	}

	private Certificate parse() throws CertificateException {
		return CertificateFactory.getInstance("X.509").generateCertificate( //$NON-NLS-1$
				new ByteArrayInputStream(getEncoded()));
	}

	public PublicKey getPublicKey() {
		return publicKey;
	}

	public String toString() {
		return "X.509 certificate of " + subject + " issued by " + issuer //$NON-NLS-1$ //$NON-NLS-2$
				+ ", valid from " + notBefore + " until " + notAfter; //$NON-NLS-1$ //$NON-NLS-2$
	}

	/**
	 * The DER of a SEQUENCE of info, the AlgorithmIdentifier of sigalg and the BIT STRING of
	 * info's signature: the outer form of both a certificate and a certification request.
	 */
	public static byte[] signed(byte[] info, String sigalg,
			PrivateKey privateKey) throws GeneralSecurityException {
		// Built before Signature.getInstance, so a name outside SIGNATURE_OIDS fails even when a
		// provider knows it.
		byte[] algorithm = algorithmIdentifier(sigalg);
		Signature signature = Signature.getInstance(sigalg);
		signature.initSign(privateKey);
		signature.update(info);
		// The leading zero byte of the BIT STRING counts its unused bits: none.
		return der(0x30, info, algorithm, der(0x03, new byte[1], signature
				.sign()));
	}

	/**
	 * One DER element: the tag, the length of the joined contents, then the contents.
	 */
	public static byte[] der(int tag, byte[]... contents) {
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		for (byte[] content : contents) {
			body.writeBytes(content);
		}
		int length = body.size();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(tag);
		// Short form: a length below 128 is one byte.
		if (length < 0x80) {
			out.write(length);
		} else {
			// Long form: 0x80 plus the count of length bytes. Example: 300 = 0x12C needs 9 bits,
			// so 2 bytes, giving 82 01 2C.
			int bytes = (32 - Integer.numberOfLeadingZeros(length) + 7) / 8;
			out.write(0x80 | bytes);
			for (int i = bytes - 1; i >= 0; i--) {
				// write keeps only the low 8 bits of each shifted value.
				out.write(length >>> (8 * i));
			}
		}
		out.writeBytes(body.toByteArray());
		return out.toByteArray();
	}

	/**
	 * RSA identifiers carry NULL parameters, DSA and ECDSA ones none.
	 */
	private static byte[] algorithmIdentifier(String sigalg)
			throws NoSuchAlgorithmException {
		// Locale.ROOT keeps the upper-casing of "i" independent of the default locale.
		String name = sigalg == null ? null : sigalg.toUpperCase(Locale.ROOT);
		String oid = name == null ? null : SIGNATURE_OIDS.get(name);
		if (oid == null) {
			throw new NoSuchAlgorithmException("Unknown signature algorithm: " + sigalg); //$NON-NLS-1$
		}
		String[] arcs = oid.split("\\."); //$NON-NLS-1$
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (int i = 1; i < arcs.length; i++) {
			// The first two arcs share one value, 40 * first + second: 1.2 becomes 42. Arc 840 =
			// 0x348 then encodes as 86 48.
			int arc = Integer.parseInt(arcs[i]) + (i == 1 ? 40 * Integer.parseInt(arcs[0]) : 0);
			// Base 128, most significant group first, with the high bit on all but the last.
			for (int shift = (31 - Integer.numberOfLeadingZeros(arc | 1)) / 7 * 7; shift > 0; shift -= 7) {
				out.write(0x80 | (arc >>> shift) & 0x7f);
			}
			out.write(arc & 0x7f);
		}
		// RSA names all end in "RSA"; no DSA or ECDSA name in the table does.
		byte[] parameters = name.endsWith("RSA") ? new byte[] { 0x05, 0x00 } : new byte[0]; //$NON-NLS-1$
		return der(0x30, der(0x06, out.toByteArray()), parameters);
	}

	private static byte[] time(Date date) {
		// Dates before 2050 must be UTCTime with a two-digit year, later ones GeneralizedTime.
		boolean generalized = date.getTime() >= GENERALIZED_TIME_FROM;
		// A new format per call, since a shared SimpleDateFormat is not thread-safe.
		SimpleDateFormat format = new SimpleDateFormat(generalized
				? "yyyyMMddHHmmss'Z'" : "yyMMddHHmmss'Z'"); //$NON-NLS-1$ //$NON-NLS-2$
		// The trailing Z promises UTC, so the default time zone must not apply.
		format.setTimeZone(TimeZone.getTimeZone("UTC")); //$NON-NLS-1$
		return der(generalized ? 0x18 : 0x17, format.format(date).getBytes(
				StandardCharsets.US_ASCII));
	}
}
