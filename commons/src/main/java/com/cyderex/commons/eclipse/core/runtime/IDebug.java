package com.cyderex.commons.eclipse.core.runtime;

/** A debug trace of a plug-in, switched on by a debug option (see {@link Debugs}). */
public interface IDebug {

	boolean isEnabled();

	/** Prints the message, formatted like String.format with %s, when the trace is enabled. */
	void debug(String template, Object... args);
}
