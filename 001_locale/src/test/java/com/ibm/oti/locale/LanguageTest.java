package com.ibm.oti.locale;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import org.junit.jupiter.api.Test;

/**
 * The Tamil bundle as a caller finds it through ResourceBundle.
 */
class LanguageTest {

	@Test
	void tamilNameOfALanguageCode() {
		// Looked up under the root bundle name with a Tamil locale, so the value must come from
		// the Tamil properties rather than the base bundle.
		ResourceBundle bundle = ResourceBundle.getBundle("com.ibm.oti.locale.Language", new Locale("ta")); //$NON-NLS-1$ //$NON-NLS-2$
		assertEquals("\u0b9c\u0bc6\u0bb0\u0bcd\u0bae\u0ba9\u0bcd", bundle.getString("de")); //$NON-NLS-1$ //$NON-NLS-2$
		// A key found in no bundle of the chain throws instead of returning null or the key.
		assertThrows(MissingResourceException.class, () -> bundle.getString("xx")); //$NON-NLS-1$
	}
}
