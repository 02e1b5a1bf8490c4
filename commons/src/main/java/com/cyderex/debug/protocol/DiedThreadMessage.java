/*
 * Tells the client that the thread with this id has ended, closing what BornThreadMessage opened.
 */
package com.cyderex.debug.protocol;

/** Server: a thread ends. */
public class DiedThreadMessage extends AbstractDebugMessage {

	private static final long serialVersionUID = 1L;

	private final String threadId;

	public DiedThreadMessage(String threadId) {
		this.threadId = threadId;
	}

	public String getThreadId() {
		return threadId;
	}
}
