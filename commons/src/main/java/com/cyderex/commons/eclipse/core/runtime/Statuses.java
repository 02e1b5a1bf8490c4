/*
 * Builds Eclipse IStatus objects for errors, warnings and info, naming each after a bundle's
 * symbolic name or, for a null bundle, after Bundles.COMMONS_ID. Error and warning messages go
 * through toMessage, so they fall back to the throwable's text. The boolean converters return
 * shared constants rather than new objects.
 */
package com.cyderex.commons.eclipse.core.runtime;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.osgi.framework.Bundle;

import com.cyderex.commons.eclipse.osgi.Bundles;
import com.google.common.base.Strings;

public final class Statuses {

	public static final IStatus OK_STATUS = Status.OK_STATUS;

	public static final IStatus CANCEL_STATUS = Status.CANCEL_STATUS;

	/**
	 * One shared instance with no exception attached; toOkErrorStatus returns it for every
	 * failure.
	 */
	public static final IStatus ERROR_STATUS = new Status(IStatus.ERROR, Bundles.COMMONS_ID, "Error");

	private Statuses() {
	}

	public static IStatus getErrorStatus(Throwable throwable, String message, Bundle bundle) {
		// The throwable stays attached as the status exception even when the given message
		// replaces its text.
		return new Status(IStatus.ERROR, pluginId(bundle), toMessage(throwable, message), throwable);
	}

	public static IStatus getWarningStatus(Throwable throwable, String message, Bundle bundle) {
		return new Status(IStatus.WARNING, pluginId(bundle), toMessage(throwable, message), throwable);
	}

	public static IStatus getInfoStatus(String message, Bundle bundle) {
		// nullToEmpty keeps a null message from reaching Status.
		return new Status(IStatus.INFO, pluginId(bundle), Strings.nullToEmpty(message));
	}

	/** {@link #OK_STATUS} when ok, else {@link #ERROR_STATUS}. */
	public static IStatus toOkErrorStatus(boolean ok) {
		return ok ? OK_STATUS : ERROR_STATUS;
	}

	/** {@link #OK_STATUS} when ok, else {@link #CANCEL_STATUS}. */
	public static IStatus toOkCancelStatus(boolean ok) {
		return ok ? OK_STATUS : CANCEL_STATUS;
	}

	/** The message, else the throwable's message, else the throwable's class name. */
	static String toMessage(Throwable throwable, String message) {
		if (!Strings.isNullOrEmpty(message)) {
			return message;
		}
		if (throwable != null) {
			String msg = throwable.getLocalizedMessage();
			return Strings.isNullOrEmpty(msg) ? throwable.getClass().getName() : msg;
		}
		// With neither a message nor a throwable, the result is an empty string rather than null.
		return "";
	}

	private static String pluginId(Bundle bundle) {
		// A null bundle, as getDeclaringBundle returns outside OSGi, falls back to the commons id.
		return bundle != null ? bundle.getSymbolicName() : Bundles.COMMONS_ID;
	}
}
