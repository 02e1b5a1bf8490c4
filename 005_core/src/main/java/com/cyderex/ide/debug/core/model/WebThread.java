/*
 * Represents one debuggee thread in the Eclipse debug model, holding suspended and terminated
 * flags, the breakpoint that last suspended it, and an insertion-ordered map of WebStackFrames
 * keyed by frame id, whose first entry is the top frame. Suspend and resume send protocol
 * messages, terminate unregisters the thread from the WebDebugTarget, and every step call and step
 * query is delegated to the top frame. canResume and canSuspend are cached and recomputed by
 * setSuspended and by notifyChangedStatus, which frames call when their stepping flag flips.
 * setStackFrames replaces the whole frame list: old frames are marked DIED, new ones are built
 * from FramePart data, and listeners are told only after the map lock is released.
 */
package com.cyderex.ide.debug.core.model;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.cyderex.commons.eclipse.core.runtime.Logs;
import com.cyderex.debug.ModelURI;
import com.cyderex.debug.profile.IDistinctStep;
import com.cyderex.debug.profile.ILocationStepGroup;
import com.cyderex.debug.profile.ILocationType;
import com.cyderex.debug.profile.IThreadType;
import com.cyderex.debug.protocol.FramePart;
import com.cyderex.debug.protocol.LocationPart;
import com.cyderex.debug.protocol.ResumeThreadMessage;
import com.cyderex.debug.protocol.SuspendThreadMessage;
import com.cyderex.ide.debug.core.WebDebugConstants;
import com.cyderex.ide.debug.core.debug.WebDebugCoreDebug;

import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;

import javax.annotation.Nullable;

import org.eclipse.debug.core.DebugEvent;
import org.eclipse.debug.core.DebugException;
import org.eclipse.debug.core.model.IBreakpoint;
import org.eclipse.debug.core.model.IDisconnect;
import org.eclipse.debug.core.model.IStackFrame;
import org.eclipse.debug.core.model.IThread;

public final class WebThread extends WebDebugElement implements IThread, IDisconnect {

	private final String fId;
	/**
	 * Launch id attribute joined to the thread id with a dot, for example launch "L1" and thread
	 * "7" give "L1.7".
	 */
	private final String fUniversalId;
	private final String fName;
	private final IThreadType fThreadType;
	private final ModelURI fModelURI;

	private boolean fSuspended;
	private boolean fCanSuspend;

	private boolean fCanResume;
	private boolean fTerminated;
	private boolean fCanTerminate;

	/**
	 * Breakpoint passed to the latest setSuspended call, null when none; read and written under
	 * this object's monitor.
	 */
	private IBreakpoint fBreakpoint;

	/**
	 * Frame id to frame, in the order received; the first entry is the top frame. Every access
	 * synchronizes on the map itself.
	 */
	private final LinkedHashMap<String, WebStackFrame> fStackFrames = Maps.newLinkedHashMap();

	WebThread(WebDebugTarget target, String id, String name, IThreadType threadType, ModelURI modelURI) {
		super(target);

		this.fId = id;
		this.fUniversalId = getLaunch().getAttribute(WebDebugConstants.LAUNCH_ID_ATTRIBUTE_NAME) + '.' + getId();
		this.fName = name;

		this.fThreadType = threadType;
		this.fModelURI = modelURI;

		// No detail is given, so no events fire; with no frames yet, isStepping is false, giving
		// canSuspend true and canResume false.
		this.setSuspended(false, null, null);
		this.setCanTerminate(false);
		this.setTerminated(false);

		this.setLiveStatus(LiveStatus.INITIALIZING);
	}

	public String getId() {
		return fId;
	}
	
	public String getUniveraslId() {
		return fUniversalId;
	}

	@Override
	public String getName() throws DebugException {
		return fName;
	}
	
	public IThreadType getThreadType() {
		return fThreadType;
	}
	
	public ModelURI getModelURI() {
		return fModelURI;
	}
	
	@Override
	public String toString() {
		return WebThread.class.getSimpleName() + "{" + fId + "}[" + fName + "]";
	}

	@Override
	public int getPriority() throws DebugException {
		return 0;
	}

	@Override
	Iterable<? extends WebDebugElement> getWebDebugChildren() {
		return getIterableStackFrames();
	}

	/**
	 * Called by frames when their stepping flag flips and by setSuspended; the cached permissions
	 * must be recomputed before the STATE event so listeners read fresh values.
	 */
	void notifyChangedStatus() {
		recomputeCanResume();
		recomputeCanSuspend();
		fireChangeEvent(DebugEvent.STATE);
	}

	// ---- IDisconnect -------------------------------------------

	@Override
	public boolean canDisconnect() {
		return getWebDebugTarget().canDisconnect();
	}

	@Override
	public void disconnect() throws DebugException {
		getWebDebugTarget().disconnect();
	}

	@Override
	public boolean isDisconnected() {
		return getWebDebugTarget().isDisconnected();
	}

	// ---- ISuspendResume ---------------------------------------

	void setSuspended(boolean suspended, @Nullable Integer detail, @Nullable IBreakpoint breakpoint) {
		// A null detail makes a silent update: flags and breakpoint change but no SUSPEND, RESUME
		// or STATE event fires. With a detail, the matching suspend or resume event fires first,
		// then a STATE event.
		WebDebugCoreDebug.BASE.debug("%s.setSuspended (%s) : %s => %s", this, getLiveStatus(), isSuspended(), suspended);
		fSuspended = suspended;
		recomputeCanResume();
		recomputeCanSuspend();
		
		suspendedBy(breakpoint);
		
		if (detail == null)
			return;
		
		if (isSuspended())
			fireSuspendEvent(detail);
		else
			fireResumeEvent(detail);
		notifyChangedStatus();
	}

	@Override
	public boolean isSuspended() {
		return fSuspended;
	}

	private void recomputeCanSuspend() {
		// Suspend is allowed while running, or while suspended with the top frame still stepping;
		// suspended and not stepping gives false.
		boolean canSuspend = !isSuspended() || isStepping();
		WebDebugCoreDebug.BASE.debug("%s.setCanSuspend (%s) : %s => %s", this, getLiveStatus(), this.canSuspend(), canSuspend);
		this.fCanSuspend = canSuspend;
	}

	@Override
	public boolean canSuspend() {
		return fCanSuspend;
	}

	@Override
	public void suspend() throws DebugException {
		suspend(false);
	}

	/**
	 * Requires INITIALIZED status. The suspended-or-stepping check always applies; force only
	 * skips the cached canSuspend check.
	 */
	void suspend(boolean force) throws DebugException {
		WebDebugCoreDebug.BASE.debug("%s.suspend (%s)", this, getLiveStatus());
		checkStatus(LiveStatus.INITIALIZED);
		Preconditions.checkState(!isSuspended() || isStepping());
		if (!force)
			Preconditions.checkState(canSuspend());
		sendMessage(new SuspendThreadMessage(getId()));
		// The top frame is marked stepping so its step actions stay disabled until it is cleared
		// or the frames are replaced.
		WebStackFrame stackFrame = (WebStackFrame) getTopStackFrame();
		if (stackFrame != null)
			stackFrame.setIsStepping(true);
	}

	private void recomputeCanResume() {
		// Resume is allowed only while suspended and the top frame is not stepping.
		boolean canResume = isSuspended() && !isStepping();
		WebDebugCoreDebug.BASE.debug("%s.setCanResume (%s) : %s => %s", this, getLiveStatus(), this.canResume(), canResume);
		this.fCanResume = canResume;
	}

	@Override
	public boolean canResume() {
		return fCanResume;
	}

	@Override
	public void resume() throws DebugException {
		resume(false);
	}

	/**
	 * Requires INITIALIZED status and a suspended thread; force only skips the cached canResume
	 * check. Afterwards the top frame is marked stepping, as in suspend.
	 */
	void resume(boolean force) throws DebugException {
		WebDebugCoreDebug.BASE.debug("%s.resume (%s)", this, getLiveStatus());
		checkStatus(LiveStatus.INITIALIZED);
		Preconditions.checkState(isSuspended());
		if (!force)
			Preconditions.checkState(canResume());
		sendMessage(new ResumeThreadMessage(getId()));
		WebStackFrame stackFrame = (WebStackFrame) getTopStackFrame();
		if (stackFrame != null)
			stackFrame.setIsStepping(true);
	}
	
	// ---- IStep ------------------------------------------

	@Override
	public boolean canStepInto() {
		// A DebugException from the lookup is ignored and treated as no frame; with no top frame
		// the answer is false. The other three step queries work the same way.
		IStackFrame topStackFrame = null;
		try {
			topStackFrame = getTopStackFrame();
		} catch (DebugException e) {
		}
		if (topStackFrame!=null && topStackFrame.canStepInto())
			return true;
		return false;
	}

	@Override
	public boolean canStepOver() {
		IStackFrame topStackFrame = null;
		try {
			topStackFrame = getTopStackFrame();
		} catch (DebugException e) {
		}
		if (topStackFrame!=null && topStackFrame.canStepOver())
			return true;
		return false;
	}

	@Override
	public boolean canStepReturn() {
		IStackFrame topStackFrame = null;
		try {
			topStackFrame = getTopStackFrame();
		} catch (DebugException e) {
		}
		if (topStackFrame!=null && topStackFrame.canStepReturn())
			return true;
		return false;
	}

	@Override
	public boolean isStepping() {
		IStackFrame topStackFrame = null;
		try {
			topStackFrame = getTopStackFrame();
		} catch (DebugException e) {
		}
		if (topStackFrame!=null && topStackFrame.isStepping())
			return true;
		return false;
	}

	@Override
	public void stepInto() throws DebugException {
		// With no top frame the request is dropped; otherwise the top frame applies its own
		// guards. The other two step methods work the same way.
		IStackFrame topStackFrame = null;
		try {
			topStackFrame = getTopStackFrame();
		} catch (DebugException e) {
		}
		if (topStackFrame==null)
			return;
		topStackFrame.stepInto();
	}

	@Override
	public void stepOver() throws DebugException {
		IStackFrame topStackFrame = null;
		try {
			topStackFrame = getTopStackFrame();
		} catch (DebugException e) {
		}
		if (topStackFrame==null)
			return;
		topStackFrame.stepOver();
	}

	@Override
	public void stepReturn() throws DebugException {
		IStackFrame topStackFrame = null;
		try {
			topStackFrame = getTopStackFrame();
		} catch (DebugException e) {
		}
		if (topStackFrame==null)
			return;
		topStackFrame.stepReturn();
	}

	// ---- ITerminate -------------------------------------------

	private void setTerminated(boolean terminated) {
		WebDebugCoreDebug.BASE.debug("%s.setTerminated (%s) : %s => %s", this, getLiveStatus(), isTerminated(), terminated);
		this.fTerminated = terminated;
	}

	@Override
	public boolean isTerminated() {
		return fTerminated;
	}

	private void setCanTerminate(boolean canTerminate) {
		WebDebugCoreDebug.BASE.debug("%s.setCanTerminate (%s) : %s => %s", this, getLiveStatus(), this.canTerminate(), canTerminate);
		this.fCanTerminate = canTerminate;
	}

	@Override
	public boolean canTerminate() {
		return fCanTerminate;
	}

	@Override
	public void terminate() throws DebugException {
		terminate(false, true);
	}

	/**
	 * force skips the already-terminated and canTerminate checks, but not the INITIALIZED status
	 * check. The finally block marks the thread terminated even when unregisterThread throws.
	 */
	void terminate(boolean force, boolean notifyToUI) throws DebugException {
		WebDebugCoreDebug.BASE.debug("%s.terminate (%s) " + (notifyToUI ? "notifing UI " : ""), this, getLiveStatus());

		checkStatus(LiveStatus.INITIALIZED);
		if (!force) {
			Preconditions.checkState(!isTerminated());
			Preconditions.checkState(canTerminate());
		}

		try {
			getWebDebugTarget().unregisterThread(getId(), notifyToUI);
		} finally {
			setTerminated(true);
			setCanTerminate(false);
		}
	}

	// ---- IStackFrame ---------------------------------------

	@Override
	public IStackFrame[] getStackFrames() throws DebugException {
		// Returns a new array in map order, so index 0 is the top frame; an empty map gives an
		// empty array.
		synchronized (fStackFrames) {
			IStackFrame[] stackFrameArray = new IStackFrame[fStackFrames.size()];
			int index = 0;
			for (IStackFrame stackFrame : fStackFrames.values())
				stackFrameArray[index++] = stackFrame;
			return stackFrameArray;
		}
	}

	WebStackFrame getWebStackFrameById(String frameId) {
		WebStackFrame frame= null;
		synchronized (fStackFrames) {
			frame = fStackFrames.get(frameId);
		}
		return frame;
	}

	@Override
	public boolean hasStackFrames() throws DebugException {
		synchronized (fStackFrames) {
			return ! fStackFrames.isEmpty();
		}
	}

	@Override
	public IStackFrame getTopStackFrame() throws DebugException {
		synchronized (fStackFrames) {
			// Null when there are no frames, which the step methods rely on.
			return Iterables.getFirst(fStackFrames.values(), null);
		}
	}
	
	private Iterable<WebStackFrame> getIterableStackFrames() {
		synchronized (fStackFrames) {
			// A copy, so callers iterate without holding the lock while frames are replaced.
			return Lists.newArrayList(fStackFrames.values());
		}
	}
	
	/**
	 * A null list is treated as empty, which leaves the thread with no frames. Permissions follow
	 * position: only the first frame can step in, every frame but the last can step out. With
	 * three frames, frame 0 gets in and out, frame 1 only out, frame 2 neither.
	 */
	void setStackFrames(List<FramePart> frameParts) {
		if(frameParts == null) {
			frameParts = Collections.emptyList();
		}
		WebDebugCoreDebug.BASE.debug("%s.setStackFrames (%s) : " + frameParts.size() + " frames", this, getLiveStatus());

		List<WebStackFrame> oldStackFrames;
		List<WebStackFrame> newStackFrames;
		synchronized (fStackFrames) {
			oldStackFrames = Lists.newArrayList(fStackFrames.values());
			
			for (WebStackFrame oldStackFrame : Lists.newArrayList(oldStackFrames))
				oldStackFrame.setLiveStatus(LiveStatus.DIED);
			fStackFrames.clear();
			
			Iterator<FramePart> frameIterator = frameParts.iterator();
			while (frameIterator.hasNext()) {
				FramePart framePart = frameIterator.next();
				boolean isFirst = fStackFrames.isEmpty();
				boolean isLast = ! frameIterator.hasNext();
				LocationPart locationPart = framePart.getLocation();
				String newFrameId = framePart.getId();
				String newFrameName = framePart.getName();
				String previousId = framePart.getPreviousId();
				// Moves the variables descriptor registered for this thread under previousId to
				// the new frame id.
				if (!Strings.isNullOrEmpty(previousId))
					getWebDebugTarget().moveWebVariablesManagerDescriptor(this.fId, previousId, newFrameId);
				
				ILocationType type = locationPart.getType();
				IDistinctStep step = locationPart.getStep();
				ILocationStepGroup group = type.getStepGroup(step); 
				WebDebugLocation webDebugLocation = new WebDebugLocation(
					getModelFile(),
					type,
					group,
					step,
					WebBreakpoint.computeLocation(locationPart.getItem(),getModelFile())
				);
				
				WebStackFrame webStackFrame = new WebStackFrame(this, newFrameId, newFrameName, isFirst, !isLast, webDebugLocation);
				String frameId = webStackFrame.getId();
				// A duplicate id is only logged; the later frame replaces the earlier value but
				// keeps the earlier position in the map.
				if(fStackFrames.containsKey(frameId))
					Logs.logError(null, "Frame id " + frameId + " already registered", null);
				fStackFrames.put(frameId, webStackFrame);
				// Marked INITIALIZED only after it is in the map.
				webStackFrame.setLiveStatus(LiveStatus.INITIALIZED);
			}
			newStackFrames=Lists.newArrayList(fStackFrames.values());
		}
		// Listeners get both lists after the lock is released: they may wait for the UI thread,
		// which may be waiting for this lock.
		getWebDebugTarget().notifyStackFramesChanged(this, newStackFrames, oldStackFrames);
		// Fired after the listeners have the new and old lists.
		fireChangeEvent(DebugEvent.CONTENT);
	}

	// ---- IBreakpoint ---------------------------------------

	@Override
	public synchronized IBreakpoint[] getBreakpoints() {
		// An empty array when the last suspension had no breakpoint.
		if(fBreakpoint == null)
			return new IBreakpoint[] {};
		return new IBreakpoint[] { fBreakpoint };
	}

	private synchronized void suspendedBy(IBreakpoint breakpoint) {
		fBreakpoint = breakpoint;
	}
}
