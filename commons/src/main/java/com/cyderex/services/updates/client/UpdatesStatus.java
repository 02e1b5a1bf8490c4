package com.cyderex.services.updates.client;

import java.util.Optional;

/**
 * What the update service offers a version: the newest release of the same major version (a
 * minor update) and the newest release of a later major version, each with its message.
 */
public class UpdatesStatus {

	private final Optional<String> minorVersion;
	private final Optional<String> minorMessage;
	private final Optional<String> majorVersion;
	private final Optional<String> majorMessage;

	public UpdatesStatus(String minorVersion, String minorMessage, String majorVersion, String majorMessage) {
		this.minorVersion = Optional.ofNullable(minorVersion);
		this.minorMessage = Optional.ofNullable(minorMessage);
		this.majorVersion = Optional.ofNullable(majorVersion);
		this.majorMessage = Optional.ofNullable(majorMessage);
	}

	public Optional<String> getMinorVersion() {
		return minorVersion;
	}

	public Optional<String> getMinorMessage() {
		return minorMessage;
	}

	public Optional<String> getMajorVersion() {
		return majorVersion;
	}

	public Optional<String> getMajorMessage() {
		return majorMessage;
	}

	@Override
	public String toString() {
		return "UpdatesStatus[minor=" + minorVersion.orElse("-") + ", major=" + majorVersion.orElse("-") + "]";
	}
}
