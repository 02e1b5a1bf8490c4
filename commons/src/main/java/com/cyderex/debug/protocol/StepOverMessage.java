package com.cyderex.debug.protocol;

/** Client: steps over the current step of a frame. */
public class StepOverMessage extends AbstractDebugMessage {

	private static final long serialVersionUID = 1L;

	private final String threadId;
	private final String frameId;

	public StepOverMessage(String threadId, String frameId) {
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
