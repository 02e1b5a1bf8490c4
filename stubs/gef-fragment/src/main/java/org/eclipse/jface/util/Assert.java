package org.eclipse.jface.util;

/**
 * Stand-in: the JFace assertion class that GEF 3.2 still calls (ZoomManager, GraphicalViewerImpl,
 * ActionRegistry, the palette) and that today's JFace no longer has. It hands on to the platform's
 * org.eclipse.core.runtime.Assert, which throws an AssertionFailedException when a check fails.
 */
public final class Assert {

	private Assert() {
	}

	public static void isNotNull(Object object) {
		org.eclipse.core.runtime.Assert.isNotNull(object);
	}

	public static void isNotNull(Object object, String message) {
		org.eclipse.core.runtime.Assert.isNotNull(object, message);
	}

	public static boolean isTrue(boolean expression) {
		return org.eclipse.core.runtime.Assert.isTrue(expression);
	}

	public static boolean isTrue(boolean expression, String message) {
		return org.eclipse.core.runtime.Assert.isTrue(expression, message);
	}
}
