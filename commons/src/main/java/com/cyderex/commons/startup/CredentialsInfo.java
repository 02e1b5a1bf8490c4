/*
 * Holds an immutable user name, password and serial, with null parts turned into empty strings, so
 * equality, hashing and the emptiness check never meet null. SerialTypeHelper builds it from the
 * stored file and uses isEmpty to decide between storing it and deleting it.
 */
package com.cyderex.commons.startup;

import com.google.common.base.Objects;
import com.google.common.base.Strings;

/**
 * The activation credentials: user name, password and serial (the serial is empty for community
 * editions).
 */
public final class CredentialsInfo {

	public static final CredentialsInfo EMPTY = new CredentialsInfo("", "", "");

	public final String name;
	public final String password;
	public final String serial;

	public CredentialsInfo(String name, String password, String serial) {
		this.name = Strings.nullToEmpty(name);
		this.password = Strings.nullToEmpty(password);
		this.serial = Strings.nullToEmpty(serial);
	}

	/**
	 * True only when all three parts are empty; setCredentials then deletes the stored file
	 * instead of writing one.
	 */
	boolean isEmpty() {
		return name.isEmpty() && password.isEmpty() && serial.isEmpty();
	}

	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof CredentialsInfo)) {
			return false;
		}
		CredentialsInfo other = (CredentialsInfo) obj;
		return name.equals(other.name) && password.equals(other.password) && serial.equals(other.serial);
	}

	@Override
	public int hashCode() {
		return Objects.hashCode(name, password, serial);
	}

	/** The password is never shown. */
	@Override
	public String toString() {
		return "CredentialsInfo[name=" + name + ", serial=" + serial + "]";
	}
}
