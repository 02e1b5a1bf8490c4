package com.cyderex.commons.startup;

import java.util.Date;

/**
 * The state an accepted licence leaves: who activated, until when, and how generated runtimes
 * expire. Only {@link Engine} holds one, after the licence service has accepted the credentials.
 */
public final class Configuration {

	public static final boolean DEBUG = "true".equalsIgnoreCase(System.getProperty(Configuration.class.getName() + ".debug"));

	/** How the generated web application's runtime expires. */
	public enum BombRTMode {
		/** 90 days from the generation. */
		DAYS_90,
		/** The activation's own expiration date. */
		BY_ACTIVATION
	}

	private final CredentialsInfo credentialsInfo;
	private final Date expirationDate;
	private final BombRTMode bombRT;
	private final boolean forceCRC;

	private Configuration(CredentialsInfo credentialsInfo, Date expirationDate, BombRTMode bombRT, boolean forceCRC) {
		this.credentialsInfo = credentialsInfo;
		this.expirationDate = expirationDate;
		this.bombRT = bombRT;
		this.forceCRC = forceCRC;
	}

	public CredentialsInfo getCredentialsInfo() {
		return credentialsInfo;
	}

	/** Null when the activation does not expire. */
	public Date getExpirationDate() {
		return expirationDate == null ? null : new Date(expirationDate.getTime());
	}

	public BombRTMode getBombRT() {
		return bombRT;
	}

	/** Whether saved models get a base version and control value. */
	public boolean isForceCRC() {
		return forceCRC;
	}

	@Override
	public String toString() {
		return "Configuration[" + credentialsInfo + ", expires=" + expirationDate + ", bombRT=" + bombRT + ", forceCRC="
				+ forceCRC + "]";
	}
}
