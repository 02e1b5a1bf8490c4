/*
 * Every logError, logWarning and logInfo overload builds a Status through the private log, using
 * the given bundle's symbolic name as plug-in id, or Bundles.COMMONS_ID when the bundle is null.
 * It then hands the Status to log(IStatus, Bundle), which picks the bundle's ILog and otherwise
 * prints the status itself.
 */
package com.cyderex.commons.eclipse.core.runtime;

import org.eclipse.core.runtime.ILog;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Status;
import org.osgi.framework.Bundle;

import com.cyderex.commons.eclipse.osgi.Bundles;

/**
 * Writes errors and warnings to the log of a bundle (the commons bundle when none is given);
 * outside a running platform they go to the standard error stream.
 */
public final class Logs {

	private Logs() {
	}

	public static void logError(String message) {
		log(IStatus.ERROR, null, message, null);
	}

	public static void logError(Throwable throwable) {
		log(IStatus.ERROR, throwable, null, null);
	}

	public static void logError(String message, Bundle bundle) {
		log(IStatus.ERROR, null, message, bundle);
	}

	public static void logError(Throwable throwable, Bundle bundle) {
		log(IStatus.ERROR, throwable, null, bundle);
	}

	public static void logError(Throwable throwable, String message, Bundle bundle) {
		log(IStatus.ERROR, throwable, message, bundle);
	}

	public static void logWarning(String message) {
		log(IStatus.WARNING, null, message, null);
	}

	public static void logWarning(Throwable throwable) {
		log(IStatus.WARNING, throwable, null, null);
	}

	public static void logWarning(String message, Bundle bundle) {
		log(IStatus.WARNING, null, message, bundle);
	}

	public static void logWarning(Throwable throwable, Bundle bundle) {
		log(IStatus.WARNING, throwable, null, bundle);
	}

	public static void logWarning(Throwable throwable, String message, Bundle bundle) {
		log(IStatus.WARNING, throwable, message, bundle);
	}

	public static void logInfo(String message, Bundle bundle) {
		log(IStatus.INFO, null, message, bundle);
	}

	public static void log(IStatus status, Bundle bundle) {
		if (bundle == null) {
			// A null bundle means the one declaring this class.
			bundle = Bundles.getDeclaringBundle(Logs.class);
		}
		ILog log = null;
		if (bundle != null) {
			try {
				// Platform.getLog throws when no platform runs; log then stays null and the
				// standard error branch is taken.
				log = Platform.getLog(bundle);
			} catch (RuntimeException e) {
				// no running platform
			}
		}
		if (log != null) {
			log.log(status);
		} else {
			// Any severity other than ERROR, WARNING, INFO and CANCEL prints with the OK prefix.
			System.err.println((status.getSeverity() == IStatus.ERROR ? "ERROR " : status.getSeverity() == IStatus.WARNING ? "WARNING " : status.getSeverity() == IStatus.INFO ? "INFO " : status.getSeverity() == IStatus.CANCEL ? "CANCEL " : "OK ") + status.getMessage());
			if (status.getException() != null) {
				status.getException().printStackTrace();
			}
		}
	}

	private static void log(int severity, Throwable throwable, String message, Bundle bundle) {
		String pluginId = bundle != null ? bundle.getSymbolicName() : Bundles.COMMONS_ID;
		// The throwable goes both to Statuses.toMessage for the text and into the Status itself,
		// so the fallback branch can print its stack trace.
		log(new Status(severity, pluginId, Statuses.toMessage(throwable, message), throwable), bundle);
	}
}
