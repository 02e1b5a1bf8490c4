package com.cyderex.ide.deploy.ui.dialogs;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.TreeSet;

/**
 * Reads the keystore that signs an Android build (JKS or PKCS12: the JDK's keystore loader accepts
 * both).
 */
public final class KeystoreHelper {

	private KeystoreHelper() {
	}

	private static KeyStore load(String keystorePath, String keystorePassword)
			throws KeyStoreException, NoSuchAlgorithmException, CertificateException, IOException {
		KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
		try (InputStream in = new FileInputStream(keystorePath)) {
			keyStore.load(in, keystorePassword.toCharArray());
		}
		return keyStore;
	}

	/** The aliases of the private keys in the keystore, the ones a build can sign with. */
	public static Collection<String> readAvailableAliases(String keystorePath, String keystorePassword)
			throws KeyStoreException, NoSuchAlgorithmException, CertificateException, IOException {
		KeyStore keyStore = load(keystorePath, keystorePassword);
		Collection<String> aliases = new TreeSet<>();
		for (String alias : Collections.list(keyStore.aliases())) {
			if (keyStore.isKeyEntry(alias)) {
				aliases.add(alias);
			}
		}
		return aliases;
	}

	/** Every alias of the keystore. */
	public static List<String> getAliases(String keystorePath, String keystorePassword) throws Exception {
		return Collections.list(load(keystorePath, keystorePassword).aliases());
	}

	/** Whether the key of the alias opens with the key password; false on any failure. */
	public static boolean isValidEntry(String keystorePath, String keystorePassword, String keyAlias,
			String keyPassword) {
		try {
			KeyStore keyStore = load(keystorePath, keystorePassword);
			return keyStore.isKeyEntry(keyAlias) && keyStore.getKey(keyAlias, keyPassword.toCharArray()) != null;
		} catch (Exception e) {
			return false;
		}
	}
}
