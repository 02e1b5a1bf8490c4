package com.cyderex.commons.mf;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.codec.binary.Base64;

/**
 * Stores passwords of models encrypted (AES, Base64 text), so that model files do not show them.
 */
public final class PasswordHelper {

	private static final String ALGORITHM = "AES";

	private PasswordHelper() {
	}

	private static SecretKeySpec key() throws GeneralSecurityException {
		byte[] digest = MessageDigest.getInstance("SHA-256").digest(
				"com.cyderex.commons.mf.PasswordHelper".getBytes(StandardCharsets.UTF_8));
		return new SecretKeySpec(Arrays.copyOf(digest, 16), ALGORITHM);
	}

	/**
	 * @return the encrypted form of the password ("" for an empty or null one).
	 */
	public static String encrypt(String password) {
		if (password == null || password.length() == 0) {
			return "";
		}
		try {
			Cipher cipher = Cipher.getInstance(ALGORITHM);
			cipher.init(Cipher.ENCRYPT_MODE, key());
			return new String(Base64.encodeBase64(cipher.doFinal(password.getBytes(StandardCharsets.UTF_8))),
					StandardCharsets.US_ASCII);
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * @return the password of an encrypted form ("" for an empty or null one); a value that is not
	 *         an encrypted form is returned as it is.
	 */
	public static String decrypt(String crypted) {
		if (crypted == null || crypted.length() == 0) {
			return "";
		}
		try {
			Cipher cipher = Cipher.getInstance(ALGORITHM);
			cipher.init(Cipher.DECRYPT_MODE, key());
			return new String(cipher.doFinal(Base64.decodeBase64(crypted.getBytes(StandardCharsets.US_ASCII))),
					StandardCharsets.UTF_8);
		} catch (GeneralSecurityException e) {
			return crypted;
		} catch (IllegalArgumentException e) {
			return crypted;
		}
	}

	/**
	 * The password of a model element, kept in its password attribute, encrypted when the element's
	 * flag of it (e.g. cryptedPassword) is "true".
	 */
	public static String decrypt(String password, String crypted) {
		if ("true".equals(crypted)) {
			return decrypt(password);
		}
		return password != null ? password : "";
	}
}
