/*
 * Reports a change in a thread's state to the client: the reason, the breakpoint hit and, when the
 * thread stops, its stack of frames.
 */
package com.cyderex.debug.protocol;

import com.cyderex.debug.profile.ThreadChangeReason;

import java.util.List;

/** Server: a thread is suspended (with its stack, innermost frame first) or resumed. */
public class ChangedThreadMessage extends AbstractDebugMessage {

	private static final long serialVersionUID = 1L;

	private final String threadId;
	private final ThreadChangeReason reason;
	/**
	 * The id of a BreakpointPart, for a thread stopped at a breakpoint.
	 */
	private final String breakpointId;
	/**
	 * Frames listed innermost first, each with its id and location.
	 */
	private final List<FramePart> stack;

	public ChangedThreadMessage(String threadId, ThreadChangeReason reason, String breakpointId, List<FramePart> stack) {
		this.threadId = threadId;
		this.reason = reason;
		this.breakpointId = breakpointId;
		this.stack = stack;
	}

	public String getThreadId() {
		return threadId;
	}

	public ThreadChangeReason getReason() {
		return reason;
	}

	public String getBreakpointId() {
		return breakpointId;
	}

	public List<FramePart> getStack() {
		return stack;
	}
}
