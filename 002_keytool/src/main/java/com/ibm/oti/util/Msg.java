package com.ibm.oti.util;

import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Looks up the texts of the message keys in the ExternalMessages catalogue beside this class.
 */
public class Msg {

	/**
	 * Loaded once when the class initialises; a missing catalogue makes Msg unusable.
	 */
	private static final ResourceBundle bundle = ResourceBundle
			.getBundle("com.ibm.oti.util.ExternalMessages"); //$NON-NLS-1$

	private static final Pattern ARGUMENT = Pattern.compile("\\{(\\d+)\\}"); //$NON-NLS-1$

	public static String getString(String msg) {
		return getString(msg, new Object[0]);
	}

	public static String getString(String msg, Object arg) {
		return getString(msg, new Object[] { arg });
	}

	public static String getString(String msg, Object arg1, Object arg2) {
		return getString(msg, new Object[] { arg1, arg2 });
	}

	/**
	 * A key that the catalogue lacks is itself the text. Each {n} in the text becomes args[n].
	 */
	public static String getString(String msg, Object[] args) {
		String text;
		try {
			text = bundle.getString(msg);
		} catch (MissingResourceException e) {
			text = msg;
		}
		// One pass, so that an argument's own "{n}" is not replaced in turn.
		return ARGUMENT.matcher(text).replaceAll(match -> {
			int n = Integer.parseInt(match.group(1));
			// quoteReplacement keeps '$' and '\' in arguments literal. An index past args leaves
			// {n} as it was, and a null argument prints "null".
			return Matcher.quoteReplacement(n < args.length ? String.valueOf(args[n]) : match.group());
		});
	}
}
