package com.ibm.oti.util;

import java.util.Base64;

/**
 * Base64 encoding for certificates and requests. The text has no line breaks; callers wrap it.
 */
public class BASE64Encoder {

	public static byte[] encode(byte[] data) {
		// Basic encoder: padded with '=', no line separators.
		return Base64.getEncoder().encode(data);
	}
}
