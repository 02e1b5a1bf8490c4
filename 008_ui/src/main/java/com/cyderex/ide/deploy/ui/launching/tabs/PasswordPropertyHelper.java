/*
 * Static helpers that convert a password string to Base64 text and back, plus a validator
 * interface that checks a password together with its confirmation. The private constructor
 * prevents instantiation.
 */
package com.cyderex.ide.deploy.ui.launching.tabs;

import com.cyderex.commons.eclipse.core.runtime.Logs;
import com.cyderex.commons.eclipse.ui.CommonUIPlugin;

import java.io.UnsupportedEncodingException;

import org.apache.commons.codec.binary.Base64;
import org.eclipse.core.runtime.IStatus;

public final class PasswordPropertyHelper {

	private PasswordPropertyHelper() {
	}

	/**
	 * Interface for Password Validator.
	 */
	public interface IPasswordValidator {

		/**
		 * Validates the password.
		 * 
		 * @param password
		 * @param confirmPassword
		 * @return the validation status
		 */
		IStatus validatePassword(String password, String confirmPassword);

	}

	/**
	 * Takes the ASCII bytes of the value (Java substitutes '?' for characters outside ASCII),
	 * encodes them as Base64, and returns the result as ISO-8859-1 text; for example, "abc"
	 * becomes "YWJj". A null value throws, and an unsupported charset is logged and yields an
	 * empty string.
	 */
	public static final String encrypt(String value) {
		String newValue = "";
		try {
			String charsetName1 = "ASCII";
			String charsetName2 = "ISO-8859-1";
			newValue = new String(
					Base64.encodeBase64(new String(value.getBytes(charsetName1)).getBytes(charsetName2)),
					charsetName2);
		} catch (UnsupportedEncodingException e) {
			Logs.logError(e, e.getLocalizedMessage(), CommonUIPlugin.getDefault().getBundle());
		}
		return newValue;
	}

	/**
	 * Reverses encrypt by decoding the Base64 text and reading the bytes as ISO-8859-1; for
	 * example, "YWJj" becomes "abc". A null value throws, and an unsupported charset is logged and
	 * yields an empty string.
	 */
	public static final String decrypt(String value) {
		String newValue = "";
		try {
			String charsetName1 = "ASCII";
			String charsetName2 = "ISO-8859-1";
			newValue = new String(
					Base64.decodeBase64(new String(value.getBytes(charsetName1)).getBytes(charsetName2)),
					charsetName2);
		} catch (UnsupportedEncodingException e) {
			Logs.logError(e, e.getLocalizedMessage(), CommonUIPlugin.getDefault().getBundle());
		}
		return newValue;
	}

}
