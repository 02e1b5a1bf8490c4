package com.cyderex.commons.eclipse.core.runtime;

import org.eclipse.core.runtime.Platform;
import org.osgi.framework.Bundle;

import com.cyderex.commons.eclipse.osgi.Bundles;

public final class Debugs {

	private Debugs() {
	}

	/**
	 * Whether the platform runs in debug mode with the option "BUNDLE/debug/NAME" set to true,
	 * where BUNDLE is the bundle declaring the trace and NAME its name in lower case.
	 */
	public static boolean isDebugEnabled(IDebug debug) {
		try {
			if (!Platform.inDebugMode()) {
				return false;
			}
			Bundle bundle = Bundles.getDeclaringBundle(debugClass(debug));
			if (bundle == null) {
				return false;
			}
			return "true".equalsIgnoreCase(Platform.getDebugOption(bundle.getSymbolicName() + "/debug/" + name(debug).toLowerCase()));
		} catch (RuntimeException | LinkageError e) {
			return false;
		}
	}

	/** The trace's name; an enum's own name, as its other fields may not be set yet in its constructor. */
	private static String name(IDebug debug) {
		return debug instanceof Enum ? ((Enum<?>) debug).name() : debug.toString();
	}

	private static Class<?> debugClass(IDebug debug) {
		return debug instanceof Enum ? ((Enum<?>) debug).getDeclaringClass() : debug.getClass();
	}

	/** Prints the formatted message, prefixed with the trace's name, when the trace is enabled. */
	public static void debug(IDebug debug, String template, Object... args) {
		if (!debug.isEnabled()) {
			return;
		}
		String message = template == null ? "" : args == null || args.length == 0 ? template : String.format(template, args);
		System.out.println("[" + debugClass(debug).getSimpleName() + "." + name(debug) + "] " + message);
	}
}
