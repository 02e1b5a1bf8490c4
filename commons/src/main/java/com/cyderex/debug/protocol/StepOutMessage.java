/*
 * Client request naming the thread and the frame to step out of; both ids are final, set by the
 * constructor and never checked.
 */
package com.cyderex.debug.protocol;

/** Client: runs until the frame returns. */
public class StepOutMessage extends AbstractDebugMessage {

	private static final long serialVersionUID = 1L;

	private final String threadId;
	private final String frameId;

	public StepOutMessage(String threadId, String frameId) {
		this.threadId = threadId;
		this.frameId = frameId;
	}

	public String getThreadId() {
		return threadId;
	}

	public String getFrameId() {
		return frameId;
	}
}
