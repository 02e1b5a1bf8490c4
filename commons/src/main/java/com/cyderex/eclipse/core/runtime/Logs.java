/*
 * Forwards logError unchanged to the commons Logs class; this class holds no state and cannot be
 * instantiated.
 */
package com.cyderex.eclipse.core.runtime;

import org.osgi.framework.Bundle;

/**
 * The older name of {@link com.cyderex.commons.eclipse.core.runtime.Logs}.
 */
public final class Logs {

	private Logs() {
	}

	public static void logError(Throwable throwable, String message, Bundle bundle) {
		com.cyderex.commons.eclipse.core.runtime.Logs.logError(throwable, message, bundle);
	}
}
