package com.cyderex.commons.startup;

import com.google.common.base.Charsets;
import com.google.common.base.Strings;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.io.IOUtils;

/**
 * Keeps the activation credentials of this user, in the file {@code Credentials.properties} of the
 * folder {@code .cyderex} in the user's home (keys Name, Password as Base64, Serial).
 */
public final class SerialTypeHelper {

	private static final String NAME = "Name";
	private static final String PASSWORD = "Password";
	private static final String SERIAL = "Serial";

	private SerialTypeHelper() {
	}

	/** The folder of this user's CydeRex settings. */
	static File getSettingsFolder() {
		return new File(System.getProperty("user.home"), ".cyderex");
	}

	private static File getCredentialsFile() {
		return new File(getSettingsFolder(), "Credentials.properties");
	}

	/** The stored credentials, {@link CredentialsInfo#EMPTY} when none are stored. */
	public static CredentialsInfo getCredentials() {
		File file = getCredentialsFile();
		if (!file.isFile()) {
			return CredentialsInfo.EMPTY;
		}
		Properties properties = new Properties();
		InputStream in = null;
		try {
			in = new FileInputStream(file);
			properties.load(in);
		} catch (IOException e) {
			throw new RuntimeException("Could not read " + file, e);
		} finally {
			IOUtils.closeQuietly(in);
		}
		String password = new String(Base64.decodeBase64(Strings.nullToEmpty(properties.getProperty(PASSWORD))),
				Charsets.UTF_8);
		return new CredentialsInfo(properties.getProperty(NAME), password, properties.getProperty(SERIAL));
	}

	/**
	 * Stores the credentials that the next {@link Engine#restart()} sends to the licence service.
	 * Empty credentials remove the stored ones. Returns the message to show when they can't be
	 * used, else null.
	 */
	public static String setCredentials(CredentialsInfo credentialsInfo) {
		File file = getCredentialsFile();
		if (credentialsInfo == null || credentialsInfo.isEmpty()) {
			if (file.exists() && !file.delete()) {
				return "Could not remove the stored credentials " + file;
			}
			return null;
		}
		if (credentialsInfo.name.trim().isEmpty()) {
			return "Please enter the user name.";
		}
		if (credentialsInfo.password.isEmpty()) {
			return "Please enter the password.";
		}
		if (WRUIStartupPlugin.EDITION_ID.useActivationWizard && credentialsInfo.serial.trim().isEmpty()) {
			return "Please enter the serial of your " + WRUIStartupPlugin.EDITION_ID.label + ".";
		}
		Properties properties = new Properties();
		properties.setProperty(NAME, credentialsInfo.name.trim());
		properties.setProperty(PASSWORD, Base64.encodeBase64String(credentialsInfo.password.getBytes(Charsets.UTF_8)));
		properties.setProperty(SERIAL, credentialsInfo.serial.trim());
		OutputStream out = null;
		try {
			file.getParentFile().mkdirs();
			out = new FileOutputStream(file);
			properties.store(out, null);
		} catch (IOException e) {
			return "Could not store the credentials: " + e.getMessage();
		} finally {
			IOUtils.closeQuietly(out);
		}
		return null;
	}
}
