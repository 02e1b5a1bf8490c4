/*
 * Asks the application to resume the thread whose id a BornThreadMessage announced.
 */
package com.cyderex.debug.protocol;

/** Client: resumes a thread. */
public class ResumeThreadMessage extends AbstractDebugMessage {

	private static final long serialVersionUID = 1L;

	private final String threadId;

	public ResumeThreadMessage(String threadId) {
		this.threadId = threadId;
	}

	public String getThreadId() {
		return threadId;
	}
}
