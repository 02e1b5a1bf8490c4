/*
 * Models one frame of a web debug thread's stack for the Eclipse debug model, holding the frame
 * id, its name, its owning WebThread and its WebDebugLocation, and exposing its variables as
 * children. Disconnect, suspend, resume and terminate requests and queries are all forwarded to
 * the owning thread. Stepping is tracked per frame: setIsStepping switches the three step
 * permissions between the defaults fixed at construction and all-false, and tells the thread when
 * the flag actually flips so it can recompute its resume and suspend permissions. Each step method
 * sends a step message carrying the thread id and frame id, then refuses further steps until
 * setIsStepping(false) is called.
 */
package com.cyderex.ide.debug.core.model;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.cyderex.debug.protocol.StepInMessage;
import com.cyderex.debug.protocol.StepOutMessage;
import com.cyderex.debug.protocol.StepOverMessage;
import com.cyderex.ide.debug.core.debug.WebDebugCoreDebug;

import org.eclipse.debug.core.DebugException;
import org.eclipse.debug.core.model.IDisconnect;
import org.eclipse.debug.core.model.IRegisterGroup;
import org.eclipse.debug.core.model.IStackFrame;
import org.eclipse.debug.core.model.IThread;

public final class WebStackFrame extends WebVariablesContainer implements IStackFrame, IDisconnect {
	private final String fFrameId;
	private final String fFrameName;
	private final String fThreadId;
	private final WebThread fThread;
	private final WebDebugLocation webDebugLocation;
	
	/**
	 * Defaults copied back into the current permissions whenever stepping ends; step over always
	 * defaults to true.
	 */
	private boolean fDefaultCanStepIn;
	private boolean fDefaultCanStepOver;
	private boolean fDefaultCanStepOut;
	private boolean fCanStepIn;
	private boolean fCanStepOver;
	private boolean fCanStepOut;
	/**
	 * True from a step, resume or suspend request until setIsStepping(false); while true, all
	 * three step permissions are false.
	 */
	private boolean fIsStepping;

	/**
	 * canStepIn and canStepOut become the defaults, not the current permissions. An empty or null
	 * frameId, or a null location, throws IllegalArgumentException. A null frameName becomes an
	 * empty string.
	 */
	WebStackFrame(WebThread webThread, String frameId, String frameName, boolean canStepIn, boolean canStepOut, WebDebugLocation webDebugLocation) {
		super(webThread.getWebDebugTarget());
		
		this.fThread = webThread;
		this.fThreadId = webThread.getId();
		this.fFrameId = frameId;
		this.fFrameName = Strings.nullToEmpty(frameName);
		Preconditions.checkArgument(!Strings.isNullOrEmpty(frameId));
		
		this.webDebugLocation = webDebugLocation;
		Preconditions.checkArgument(webDebugLocation!=null);
		
		fDefaultCanStepIn = canStepIn;
		fDefaultCanStepOver = true;
		fDefaultCanStepOut = canStepOut;
		
		// Copies the defaults into the current permissions; fIsStepping already starts false, so
		// the thread is not notified during construction.
		setIsStepping(false);
		
		this.setLiveStatus(LiveStatus.INITIALIZING);
	}
	
	public String getId() {
		return fFrameId;
	}
	
	String getThreadId() {
		return fThreadId;
	}
	
	// ---- IStackFrame -----------------------------------------
	
	@Override
	public int getCharEnd() throws DebugException {
		// No character range or line is reported; the frame's position is given only by
		// getWebDebugLocation.
		return 0;
	}

	@Override
	public int getCharStart() throws DebugException {
		return 0;
	}

	@Override
	public int getLineNumber() throws DebugException {
		return 0;
	}

	@Override
	public IThread getThread() {
		return fThread;
	}

	@Override
	public String getName() throws DebugException {
		return fFrameName;
	}

	@Override
	public IRegisterGroup[] getRegisterGroups() throws DebugException {
		return new IRegisterGroup[0];
	}

	@Override
	public boolean hasRegisterGroups() throws DebugException {
		return false;
	}

	// ---- Children -------------------------------------------
	
	@Override
	Iterable<? extends WebDebugElement> getWebDebugChildren() {
		// Children are the variables held by the WebVariablesContainer base.
		return getIterableVariables();
	}
	
	public WebDebugLocation getWebDebugLocation() {
		return webDebugLocation;
	}

	@Override
	boolean isStructured() {
		return true;
	}

	// ---- IDisconnect -------------------------------------------
	
	@Override
	public boolean canDisconnect() {
		return fThread.canDisconnect();
	}
	
	@Override
	public void disconnect() throws DebugException {
		fThread.disconnect();
	}

	@Override
	public boolean isDisconnected() {
		return fThread.isDisconnected();
	}

	// ---- ISuspendResume ---------------------------------------

	@Override
	public boolean canResume() {
		return getThread().canResume();
	}

	@Override
	public boolean canSuspend() {
		return getThread().canSuspend();
	}

	@Override
	public boolean isSuspended() {
		return getThread().isSuspended();
	}

	@Override
	public void resume() throws DebugException {
		getThread().resume();
	}

	@Override
	public void suspend() throws DebugException {
		getThread().suspend();
	}

	// ---- ITerminate --------------------------------------
	
	@Override
	public boolean isTerminated() {
		return getThread().isTerminated();
	}

	@Override
	public boolean canTerminate() {
		return getThread().canTerminate();
	}

	@Override
	public void terminate() throws DebugException {
		getThread().terminate();
	}

	// ---- IStep ------------------------------------------
	
	private void setCanStepInto(boolean canStepIn) {
		// Logs the old and new value with the live status before storing; the other two setters
		// below do the same.
		WebDebugCoreDebug.BASE.debug("%s.setCanStepInto (%s) : %s => %s", this, getLiveStatus(), canStepInto(), canStepIn);
		fCanStepIn = canStepIn;
	}

	@Override
	public boolean canStepInto() {
		return fCanStepIn;
	}
	
	private void setCanStepOver(boolean canStepOver) {
		WebDebugCoreDebug.BASE.debug("%s.setCanStepOver (%s) : %s => %s", this, getLiveStatus(), canStepOver(), canStepOver);
		fCanStepOver = canStepOver;
	}

	@Override
	public boolean canStepOver() {
		return fCanStepOver;
	}
	
	private void setCanStepOut(boolean canStepOut) {
		WebDebugCoreDebug.BASE.debug("%s.setCanStepOut (%s) : %s => %s", this, getLiveStatus(), canStepReturn(), canStepOut);
		fCanStepOut = canStepOut;
	}

	@Override
	public boolean canStepReturn() {
		return fCanStepOut;
	}

	/**
	 * Sets the flag, then derives the step permissions from it: false restores the defaults, true
	 * disables all three.
	 */
	void setIsStepping(boolean isStepping) {
		WebDebugCoreDebug.BASE.debug("%s.setIsStepping (%s) : %s => %s", this, getLiveStatus(), isStepping(), isStepping);
		boolean oldValue = isStepping();
		fIsStepping = isStepping;
		if (!isStepping()) {
			setCanStepInto(fDefaultCanStepIn);
			setCanStepOver(fDefaultCanStepOver);
			setCanStepOut(fDefaultCanStepOut);
		} else {
			setCanStepInto(false);
			setCanStepOver(false);
			setCanStepOut(false);
		}
		// Only a real change reaches the thread, which recomputes canResume and canSuspend from
		// its top frame's stepping flag and fires a STATE event.
		if (isStepping()!=oldValue)
			fThread.notifyChangedStatus();
	}

	@Override
	public boolean isStepping() {
		return fIsStepping;
	}
	
	@Override
	public void stepInto() throws DebugException {
		// Returns silently when stepping in is not allowed, a step is already pending, or the
		// frame is not alive.
		WebDebugCoreDebug.BASE.debug("%s.stepInto (%s)", this, getLiveStatus());
		if (!canStepInto())
			return;
		if (isStepping())
			return;
		if (!isAlive())
			return;
		// Marked stepping before the message is sent, so a repeated call is ignored and the thread
		// stops offering resume.
		setIsStepping(true);
		sendMessage(new StepInMessage(fThread.getId(), fFrameId));
	}

	@Override
	public void stepOver() throws DebugException {
		WebDebugCoreDebug.BASE.debug("%s.stepOver (%s)", this, getLiveStatus());
		// Same guards and order as stepInto, but with the over permission.
		if (!canStepOver())
			return;
		if (isStepping())
			return;
		if (!isAlive())
			return;
		setIsStepping(true);
		sendMessage(new StepOverMessage(fThread.getId(), fFrameId));
	}

	@Override
	public void stepReturn() throws DebugException {
		WebDebugCoreDebug.BASE.debug("%s.stepOut (%s)", this, getLiveStatus());
		// Same guards and order as stepInto, using the out permission that canStepReturn reports.
		if (!canStepReturn())
			return;
		if (isStepping())
			return;
		if (!isAlive())
			return;
		setIsStepping(true);
		sendMessage(new StepOutMessage(fThread.getId(), fFrameId));
	}
	
	// ---- WebDebugElement ------------------------------------
	
	@Override
	void notifyChanged() {
	}

}
