package com.ibm.oti.security.keytool;

import java.security.GeneralSecurityException;
import java.security.Principal;
import java.security.PrivateKey;
import java.security.PublicKey;

import javax.security.auth.x500.X500Principal;

import com.ibm.oti.security.provider.X509Certificate;

/**
 * PKCS#10 certification requests (RFC 2986).
 */
public class PKCS10 {

	/**
	 * The DER of a CertificationRequest: version 0, the subject, the public key and no
	 * attributes, signed with sigalg by privateKey.
	 */
	public static byte[] certificateRequest(PublicKey publicKey,
			Principal subject, String sigalg, PrivateKey privateKey)
			throws GeneralSecurityException {
		// Version 0 is INTEGER with one zero byte. The subject is re-encoded through
		// X500Principal. The empty [0] (0xa0) is the required, empty attributes set.
		byte[] info = X509Certificate.der(0x30, X509Certificate.der(0x02,
				new byte[1]), new X500Principal(subject.getName()).getEncoded(),
				publicKey.getEncoded(), X509Certificate.der(0xa0));
		// Same outer form as a certificate: info, algorithm, BIT STRING signature.
		return X509Certificate.signed(info, sigalg, privateKey);
	}
}
