/*
 * Announces a new thread to the client: its id, which ChangedThreadMessage, DiedThreadMessage and
 * ResumeThreadMessage also carry, a display name and the kind of work it runs.
 */
package com.cyderex.debug.protocol;

import com.cyderex.debug.ModelURI;
import com.cyderex.debug.profile.IThreadType;

/** Server: a thread starts. */
public class BornThreadMessage extends AbstractDebugMessage {

	private static final long serialVersionUID = 1L;

	private final String threadId;
	private final String threadName;
	private final IThreadType threadType;
	/**
	 * The model element the thread runs, as scheme:identifier.
	 */
	private final ModelURI threadModel;

	public BornThreadMessage(String threadId, String threadName, IThreadType threadType, ModelURI threadModel) {
		this.threadId = threadId;
		this.threadName = threadName;
		this.threadType = threadType;
		this.threadModel = threadModel;
	}

	public String getThreadId() {
		return threadId;
	}

	public String getThreadName() {
		return threadName;
	}

	public IThreadType getThreadType() {
		return threadType;
	}

	public ModelURI getThreadModel() {
		return threadModel;
	}
}
