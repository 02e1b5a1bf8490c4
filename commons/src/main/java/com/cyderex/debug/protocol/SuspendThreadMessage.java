/*
 * Client request carrying only the id of the thread to suspend, set once by the constructor.
 */
package com.cyderex.debug.protocol;

/** Client: suspends a thread. */
public class SuspendThreadMessage extends AbstractDebugMessage {

	private static final long serialVersionUID = 1L;

	private final String threadId;

	public SuspendThreadMessage(String threadId) {
		this.threadId = threadId;
	}

	public String getThreadId() {
		return threadId;
	}
}
