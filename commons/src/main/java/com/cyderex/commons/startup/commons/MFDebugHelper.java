package com.cyderex.commons.startup.commons;

/**
 * Developer trace output, on when the system property {@code com.cyderex.commons.mf.debug} is
 * "true". Lines go to the standard error with the calling class, method and line.
 */
public final class MFDebugHelper {

	public static final boolean ENABLED = Boolean.getBoolean("com.cyderex.commons.mf.debug");

	/** Pads a trace line so the caller's location that follows it stands apart. */
	public static final String MULTI_SPACE = "                                        ";

	private MFDebugHelper() {
	}

	private static String caller() {
		StackTraceElement[] stack = new Throwable().getStackTrace();
		// 0 is caller(), 1 the printOut method, 2 its caller
		StackTraceElement element = stack.length > 2 ? stack[2] : stack[stack.length - 1];
		return element.getClassName() + "." + element.getMethodName() + "(" + element.getFileName() + ":"
				+ element.getLineNumber() + ")";
	}

	public static void printOutTraceLine(String message) {
		System.err.println(message + " at " + caller());
	}

	/** Prints the milliseconds since {@code startMillis} and returns the current time. */
	public static long printOutDeltaT(String label, long startMillis) {
		long now = System.currentTimeMillis();
		System.err.println(label + ": " + (now - startMillis) + " ms at " + caller());
		return now;
	}

	/** Marks code still to be finished. */
	public static void printOutPending() {
		System.err.println("PENDING at " + caller());
	}

	/** Marks code to be removed. */
	public static void printOutRemove() {
		System.err.println("TO REMOVE at " + caller());
	}
}
