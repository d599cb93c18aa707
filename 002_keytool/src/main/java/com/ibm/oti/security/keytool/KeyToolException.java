package com.ibm.oti.security.keytool;

/**
 * A failed keytool command. KeyTool.run prints the message as one K0184 line.
 */
public class KeyToolException extends Exception {

	/**
	 * Exception is Serializable; this class adds no fields of its own.
	 */
	private static final long serialVersionUID = 1L;

	public KeyToolException(String message) {
		super(message);
	}
}
