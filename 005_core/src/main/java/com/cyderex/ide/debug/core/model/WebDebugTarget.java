/*
 * Connects an Eclipse debug target to a remote web application over a socket and mirrors the
 * server's threads, stack frames, variables and breakpoints as debug model elements. The
 * constructor opens the connection, schedules a background job that loops receiving messages and
 * hands each to receivedMessage, registers with the breakpoint manager, sends a start message and
 * installs existing breakpoints. The session becomes INITIALIZED only once both the server's
 * synchronize message has been processed and the deferred breakpoints have been installed; then a
 * synchronize-done message goes out, and most later traffic in either direction requires that
 * state. Each send cancels the pending ping and, once initialized, schedules a new one ten seconds
 * ahead, so pings flow only while the link is otherwise idle. Disconnecting tears down threads,
 * listeners, the connection and the ping scheduler, and marks the target DIED.
 */
package com.cyderex.ide.debug.core.model;

import com.google.common.base.Preconditions;
import com.google.common.base.Splitter;
import com.google.common.base.Strings;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.cyderex.commons.eclipse.core.ExtensionPoints;
import com.cyderex.commons.eclipse.core.runtime.Logs;
import com.cyderex.commons.eclipse.core.runtime.Statuses;
import com.cyderex.debug.DebugConnections;
import com.cyderex.debug.IDebugConnection;
import com.cyderex.debug.IDebugMessage;
import com.cyderex.debug.ModelURI;
import com.cyderex.debug.profile.DisconnectReason;
import com.cyderex.debug.profile.IThreadType;
import com.cyderex.debug.profile.ThreadChangeReason;
import com.cyderex.debug.protocol.AddBreakpointMessage;
import com.cyderex.debug.protocol.ApplicationPropertiesMessage;
import com.cyderex.debug.protocol.BornThreadMessage;
import com.cyderex.debug.protocol.BornVariablePart;
import com.cyderex.debug.protocol.BreakLocationPart;
import com.cyderex.debug.protocol.BreakpointPart;
import com.cyderex.debug.protocol.ChangedThreadMessage;
import com.cyderex.debug.protocol.ChangedVariablePart;
import com.cyderex.debug.protocol.DebugProtocol;
import com.cyderex.debug.protocol.DiedThreadMessage;
import com.cyderex.debug.protocol.DiedVariablePart;
import com.cyderex.debug.protocol.DisconnectMessage;
import com.cyderex.debug.protocol.ErrorMessage;
import com.cyderex.debug.protocol.GetPropertiesMessage;
import com.cyderex.debug.protocol.GetVariablesMessage;
import com.cyderex.debug.protocol.IVariableDeltaPart;
import com.cyderex.debug.protocol.PingMessage;
import com.cyderex.debug.protocol.PropertyPart;
import com.cyderex.debug.protocol.RemoveBreakpointMessage;
import com.cyderex.debug.protocol.SetVariableMessage;
import com.cyderex.debug.protocol.StartMessage;
import com.cyderex.debug.protocol.SynchronizeDoneMessage;
import com.cyderex.debug.protocol.SynchronizeMessage;
import com.cyderex.debug.protocol.VariableReferencePart;
import com.cyderex.debug.protocol.VariablesDeltaMessage;
import com.cyderex.debug.protocol.VariablesMessage;
import com.cyderex.ide.debug.core.IWebDebugDisconnectListener;
import com.cyderex.ide.debug.core.IWebDebugErrorListener;
import com.cyderex.ide.debug.core.WebDebugCore;
import com.cyderex.ide.debug.core.debug.WebDebugCoreDebug;
import com.cyderex.ide.debug.core.launcher.WebDebugLaunchDelegate;

import java.io.IOException;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IMarkerDelta;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.MultiStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.debug.core.DebugEvent;
import org.eclipse.debug.core.DebugException;
import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.debug.core.IBreakpointManager;
import org.eclipse.debug.core.IBreakpointManagerListener;
import org.eclipse.debug.core.ILaunch;
import org.eclipse.debug.core.model.IBreakpoint;
import org.eclipse.debug.core.model.IDebugTarget;
import org.eclipse.debug.core.model.IMemoryBlock;
import org.eclipse.debug.core.model.IProcess;
import org.eclipse.debug.core.model.IThread;

/**
 * Root of the debug element tree: it is its own debug target and owns the threads, registered
 * breakpoints and saved variable-manager state for one remote session.
 */
public final class WebDebugTarget extends WebDebugElement implements
		IDebugTarget, IBreakpointManagerListener {

	/**
	 * Receives the key/value map built from each ApplicationPropertiesMessage. It is called on the
	 * dispatch job's thread, through notifyRemotePropertiesChanged.
	 */
	public interface IRemotePropertiesListener {
		void notifyRemotePropertiesChanged(Map<String, String> properties);
	}

	/**
	 * System job, hidden from the progress UI by setSystem(true), that runs the receive loop for
	 * the whole life of the connection; when the loop ends for any reason, run forces a
	 * disconnect.
	 */
	private class EventDispatchJob extends Job {
		public EventDispatchJob(final String jobName) {
			super(jobName);
			setSystem(true);
			WebDebugCoreDebug.BASE.debug("Created "
					+ EventDispatchJob.class.getSimpleName() + " (%s)",
					getLiveStatus());
		}

		/**
		 * Handles receive failures in two ways: an IOException or a null message ends the loop,
		 * while any other receive failure is logged and the next receive is tried. Dispatch
		 * failures are split too: an ErrorMessageException goes to the error listener and ends the
		 * loop only when it is not recoverable, and anything else is logged and ignored.
		 */
		private void doRun() {
			try {
				// Both flags are re-read on each pass, so a terminate or disconnect ends the loop
				// once the current receive returns.
				while (!isTerminated() && !isDisconnected()) {

					IDebugMessage debugMessage = null;

					try {
						debugMessage = fDebugConnection.receive();
					} catch (IOException e) {
						// avoid logging when closing underlying socket
						WebDebugCoreDebug.BASE.debug(
								"IOException occurred (socket closed) (%s)",
								getLiveStatus());
						// Treated like end of stream: the null check below then ends the loop
						// quietly.
						debugMessage = null;
					} catch (Throwable e) {
						WebDebugCoreDebug.BASE.debug(
								"Error occurred reveiving message (%s) : %s",
								getLiveStatus(), debugMessage);
						Logs.logError(e, e.getLocalizedMessage(), WebDebugCore
								.getDefault().getBundle());
						// The failed receive is skipped; nothing is dispatched for it.
						continue;
					}
					if (debugMessage == null) {

						WebDebugCoreDebug.BASE
								.debug("Received null message (%s)",
										getLiveStatus());
						// Returning hands control back to run, which disconnects the target.
						return;
					}
					try {
						// Every incoming message is handled here, one at a time on this job's
						// thread, so message-driven state changes never run concurrently with each
						// other.
						receivedMessage(debugMessage);
					} catch (final ErrorMessageException e) {
						Logs.logError(e, null, WebDebugCore.getDefault().getBundle());
						// The listener is optional; a failure inside it is logged so it cannot
						// stop the loop.
						IWebDebugErrorListener webDebugErrorListener = getWebDebugErrorListener();
						if (webDebugErrorListener != null)
							try {
								webDebugErrorListener.errorMessgeExceptionOccurred(e);
							} catch (Throwable e1) {
								Logs.logError(e1, e1.getLocalizedMessage(), WebDebugCore
										.getDefault().getBundle());
							}
						// A non-recoverable server error stops receiving, and run then forces the
						// disconnect.
						if (!e.isRecoverable)
							break;
					} catch (Throwable e) {
						// Any other dispatch failure, such as a thread change for an unknown
						// thread id, is logged and the loop goes on.
						Logs.logError(e, null, WebDebugCore.getDefault().getBundle());
					}
				}
			} catch (Throwable e) {
				Logs.logError(e, null, WebDebugCore.getDefault().getBundle());
				return;
			}

		}

		@Override
		protected IStatus run(final IProgressMonitor monitor) {
			// Runs the loop, then forces a disconnect unless one already happened. The checkState
			// confirms the disconnect took effect. Failures are only logged, and OK_STATUS is
			// returned in every case, so the job itself never reports an error.
			WebDebugCoreDebug.BASE.debug(EventDispatchJob.class
					.getSimpleName()
					+ ".run (%s)", getLiveStatus());
			doRun();
			try {
				// force=true skips the canDisconnect precondition, which may already be false.
				if (!isDisconnected())
					disconnect(true);
				Preconditions.checkState(isDisconnected(),
						"Could not close connection");
			} catch (Throwable e1) {
				Logs.logError(e1, null, WebDebugCore.getDefault().getBundle());
			}
			return Status.OK_STATUS;
		}
	}

	/**
	 * Gates the tracing of ping messages in sendMessage and receivedMessage and of ping start and
	 * stop, so the periodic pings need not flood the debug log.
	 */
	private static final boolean ENABLED_DEBUG_PING = "".equals("2");

	/**
	 * Shared by all targets and filled lazily by getWebDebugElementListener from the extension
	 * registry; once found it is cached for the life of the class.
	 */
	private static IWebDebugElementListener webDebugElementListener;
	
	/**
	 * Single thread that runs pingSender; disconnect shuts it down with shutdownNow, after which
	 * no further ping can be scheduled.
	 */
	private final ScheduledExecutorService scheduler = Executors
			.newSingleThreadScheduledExecutor();

	/**
	 * Sends a ping through sendMessage, which itself schedules the next ping, so while no other
	 * traffic flows a ping goes out every ten seconds. A failing ping is only logged and does not
	 * disconnect the target.
	 */
	private final Runnable pingSender = new Runnable() {
		@Override
		public void run() {
			try {
				sendMessage(new PingMessage());
			} catch (Throwable e) {
				Logs.logError(e, e.getLocalizedMessage(), WebDebugCore.getDefault().getBundle());
			}
		}
	};

	/**
	 * Future of the pending one-shot ping, or null when none is scheduled; startPing requires null
	 * and stopPing cancels the ping and resets this to null.
	 */
	private ScheduledFuture<?> pingSenderHandle;

	private final ILaunch fLaunch;

	/**
	 * Checked non-null in the constructor; supportsBreakpoint accepts only breakpoints whose model
	 * file equals this one.
	 */
	private final IFile fModelFile;

	private final String fApplicationName;

	private final String fLabel;

	private final IProcess fProcess;

	/**
	 * Assigned once in the constructor and closed by closeConnection during disconnect.
	 */
	private IDebugConnection fDebugConnection;

	private EventDispatchJob fEventDispatch;

	/**
	 * True once the server's SynchronizeMessage has been processed; it is one of the two
	 * conditions tryToFinishSynchronization waits for.
	 */
	private boolean fSychronized;

	/**
	 * True once installDeferredBreakpoints has finished, even if it sent nothing or failed part
	 * way; it is the other synchronization condition.
	 */
	private boolean fInstalledBreakpoints;

	private boolean fDisconnected;

	private boolean fCanDisconnect;

	private boolean fTerminated;

	private boolean fCanTerminate;

	private boolean fCanSuspend;

	private boolean fCanResume;

	/**
	 * Set when the disconnect listener reports a container shutdown; read through
	 * isReloadingWebApp.
	 */
	private boolean fReloadingWebApp;

	/**
	 * Threads keyed by server thread id. Insertion order makes getThreads list them in birth
	 * order. Every access locks the map, because the dispatch job adds and removes threads while
	 * other threads read them.
	 */
	private final LinkedHashMap<String, WebThread> fThreads = Maps
			.newLinkedHashMap();

	/**
	 * Breakpoints for which add messages were sent, keyed by WebBreakpoint.getId(); register,
	 * unregister and lookup lock the map.
	 */
	private final Map<String, WebBreakpoint> fBreakpoints = Maps.newHashMap();

	/**
	 * Holds IRemotePropertiesListener instances without duplicates; disconnect clears it.
	 */
	private final List<IRemotePropertiesListener> fReceivedMessageListeners = new ArrayList<IRemotePropertiesListener>();

	/**
	 * Saved state of discarded variable managers, keyed by thread, frame and path, so
	 * createWebVariablesManager can rebuild a manager for the same id instead of starting empty.
	 */
	private final Map<WebVariablesManagerId, WebVariablesManagerDescriptor> fWebVariablesManagerDescriptorMap = Maps
			.newHashMap();

	/**
	 * The order matters. The connection comes first, then the dispatch job so the server's replies
	 * can be read, then the breakpoint listeners, then StartMessage, which sendMessage allows only
	 * while INITIALIZING, and last the deferred breakpoints. Any failure is logged, forces a
	 * disconnect to release the socket, listeners and scheduler, and is reported through
	 * requestFailed with the cause.
	 */
	public WebDebugTarget(ILaunch launch, String label, String processLabel,
			String applicationName, String debugHost, int debugPort)
			throws CoreException {
		// No parent: this element is the root and getDebugTarget returns itself.
		super(null);
		fLaunch = launch;
		Preconditions.checkNotNull(fLaunch);
		// The process shown to Eclipse through getProcess, labelled with processLabel.
		fProcess = new WebDebugFakeProcess(this, processLabel);
		fModelFile = WebDebugLaunchDelegate.getModelFile(getLaunch().getLaunchConfiguration());
		Preconditions.checkNotNull(fModelFile);
		fApplicationName = applicationName;
		fLabel = label;

		// Only a true value makes the two synchronization setters try to finish synchronization,
		// so these false values just reset state. canDisconnect starts true so a session can be
		// dropped even before it is initialized.
		setSychronized(false);
		setInstalledBreakpoints(false);
		setSuspended(false);
		setCanSuspend(false);
		setCanResume(false);
		setTerminated(false);
		setCanTerminate(false);
		setDisconnected(false);
		setCanDisconnect(true);
		setReloadingWebApp(false);

		try {
			// INITIALIZING is the state that StartMessage and the deferred breakpoint adds
			// require.
			setLiveStatus(WebDebugElement.LiveStatus.INITIALIZING);
			WebDebugCoreDebug.BASE.debug("Open connection (%s)",
					getLiveStatus());
			fDebugConnection = DebugConnections
					.newClientConnection(new Socket(debugHost, debugPort));
			
			WebDebugCoreDebug.BASE.debug(
					"Schedule " + EventDispatchJob.class.getSimpleName()
							+ " (%s)", getLiveStatus());
			// getName() is constant, so the job is named "Web Debug Event Dispatch".
			fEventDispatch = new EventDispatchJob(getName() + " Event Dispatch");
			// From here the SynchronizeMessage may be handled on the job's thread while this
			// thread installs breakpoints. Both flag setters lock this object, so whichever of the
			// two runs second sees both flags and completes initialization exactly once.
			fEventDispatch.schedule();
			WebDebugCoreDebug.BASE.debug("Add breakpoint listeners (%s)",
					getLiveStatus());
			IBreakpointManager breakpointManager = getBreakpointManager();
			// Adds, removes and edits of breakpoints, and the manager's global enable switch, are
			// all forwarded to the server from now on.
			breakpointManager.addBreakpointListener(this);
			breakpointManager.addBreakpointManagerListener(this);
			sendMessage(new StartMessage());
			// Always marks breakpoints installed in its finally, which can complete
			// synchronization if the server already answered.
			installDeferredBreakpoints();
			try {
				final IWebDebugElementListener webDebugElementListener = getWebDebugElementListener();
				// A failing listener is logged and does not abort startup.
				webDebugElementListener.notifyDebugStarted(this);
			} catch (Throwable exception) {
				Logs.logError(exception, null, WebDebugCore.getDefault().getBundle());
			}
		} catch (Throwable e) {
			Logs.logError(e, null, WebDebugCore.getDefault().getBundle());
			try {
				// Forced, because canDisconnect has not been checked yet and the partial setup
				// still has to be torn down.
				if (!isDisconnected())
					disconnect(true);
			} catch (Throwable ex) {
				Logs.logError(ex, null, WebDebugCore.getDefault().getBundle());
			}
			requestFailed("Unable to connect to " + getName()
					+ " application", e);
		}
	}

	@Override
	public IDebugTarget getDebugTarget() {
		// The target is the root of its own element tree.
		return this;
	}

	@Override
	public IFile getModelFile() {
		return fModelFile;
	}

	public String getApplicationName() {
		return fApplicationName;
	}

	@Override
	public ILaunch getLaunch() {
		return fLaunch;
	}

	public String getLabel() {
		return fLabel;
	}

	@Override
	public IProcess getProcess() {
		return fProcess;
	}

	@Override
	public String toString() {
		return WebDebugTarget.class.getSimpleName() + " " + getLabel();
	}

	@Override
	public String getName() throws DebugException {
		// Fixed label, also used in the dispatch job's name and in the connection failure message.
		return "Web Debug";
	}

	@Override
	Iterable<? extends WebDebugElement> getWebDebugChildren() {
		return getIterableThreads();
	}

	/**
	 * Dispatches one incoming message by type. A ping is accepted in any state that checkNotDied
	 * allows. An ErrorMessage becomes an ErrorMessageException for the dispatch loop. A
	 * SynchronizeMessage is handled only while INITIALIZING, and every other type requires
	 * INITIALIZED. Unknown types are only traced. The finally recomputes the suspend and resume
	 * flags after every message, including failed ones.
	 */
	private void receivedMessage(final IDebugMessage debugMessage) throws DebugException, ErrorMessageException {
		try {
			if (!(debugMessage instanceof PingMessage) || ENABLED_DEBUG_PING) {
				WebDebugCoreDebug.BASE.debug("<=== %s.receivedMessage (%s) : "
						+ "%s", this, getLiveStatus(), debugMessage);
			}
			// Runs before any handling, so a message arriving after the target has died is
			// rejected outright.
			checkNotDied();

			if (debugMessage instanceof PingMessage) {
				return;
			}
			if (debugMessage instanceof ErrorMessage) {
				final ErrorMessage errorMessage = (ErrorMessage) debugMessage;
				// Thrown rather than handled here, so the dispatch loop can decide from
				// isRecoverable whether to keep receiving.
				throw new ErrorMessageException(errorMessage);
			}
			if (debugMessage instanceof SynchronizeMessage) {
				checkStatus(LiveStatus.INITIALIZING);
				processSynchronizeMessage((SynchronizeMessage) debugMessage);
				return;
			}
			// From here every message needs a fully synchronized session.
			checkStatus(LiveStatus.INITIALIZED);
			if (debugMessage instanceof BornThreadMessage) {
				final BornThreadMessage msg = (BornThreadMessage) debugMessage;
				bornThread(msg.getThreadId(), msg.getThreadName(),
						msg.getThreadType(), msg.getThreadModel());
				return;
			}
			if (debugMessage instanceof DiedThreadMessage) {
				final DiedThreadMessage msg = (DiedThreadMessage) debugMessage;
				diedThread(msg.getThreadId());
				return;
			}

			if (debugMessage instanceof ChangedThreadMessage) {
				final ChangedThreadMessage msg = (ChangedThreadMessage) debugMessage;
				final String threadId = msg.getThreadId();
				final WebThread webThread = getWebThreadById(threadId);
				// A change for an unknown thread id is an error; the dispatch loop logs it and
				// keeps running.
				if (webThread == null) {
					throw new DebugException(Statuses.getErrorStatus(
							null,
							WebThread.class.getSimpleName()
									+ " not found with id " + threadId, null));
				}

				final ThreadChangeReason reason = msg.getReason();
				if (ThreadChangeReason.RESUMED == reason) {
					// A resumed thread has no meaningful stack, so its frames are replaced with an
					// empty list before the state changes.
					setStackFrames(webThread, Collections.emptyList());
					webThread
							.setSuspended(false, DebugEvent.CLIENT_REQUEST, null);
					return;
				}

				if (ThreadChangeReason.BREAKPOINT_HIT == reason) {
					setStackFrames(webThread, msg.getStack());
					// The server's breakpoint id is mapped back to the WebBreakpoint that owns it;
					// if none matches, null is passed.
					webThread.setSuspended(true, DebugEvent.BREAKPOINT,
							getBreakpointByServerBreakpointId(msg
									.getBreakpointId()));
					return;
				}

				if (ThreadChangeReason.SUSPENDED == reason) {
					setStackFrames(webThread, msg.getStack());
					webThread.setSuspended(true, DebugEvent.CLIENT_REQUEST, null);
					return;
				}

				if (ThreadChangeReason.STEP_COMPLETED == reason) {
					setStackFrames(webThread, msg.getStack());
					webThread
							.setSuspended(true, DebugEvent.STEP_END, null);
					return;
				}

				// Any reason not handled above is reported as an error.
				throw new DebugException(Statuses.getErrorStatus(null,
						"Unknown reason " + reason, null));
			}

			// Full reply to a GetVariablesMessage, applied with resetting=true, unlike the born
			// part of a delta. A null variable id becomes an empty path, which addresses the
			// frame's own variables.
			if (debugMessage instanceof VariablesMessage) {
				boolean changed = false;
				final VariablesMessage msg = (VariablesMessage) debugMessage;
				final String threadId = msg.getThreadId();
				final String frameId = msg.getFrameId();
				final String parentVarPath = Strings.nullToEmpty(msg
						.getVariableId());
				changed |= processBornDelta(this, msg.getVariables(), threadId,
						frameId, parentVarPath, true);
				// The frame is refreshed only when some variable actually changed.
				if (changed) {
					notifyChangedVariables(threadId, frameId);
				}
				return;
			}

			// Incremental update applied in a fixed order: died variables first, then changed
			// ones, then born ones, all under the same parent path.
			if (debugMessage instanceof VariablesDeltaMessage) {
				boolean changed = false;
				final VariablesDeltaMessage msg = (VariablesDeltaMessage) debugMessage;
				final String threadId = msg.getThreadId();
				final String frameId = msg.getFrameId();
				final String parentVarPath = Strings.nullToEmpty(msg
						.getVariableId());
				final String varPath = parentVarPath;
				changed |= processDiedDelta(this, msg.getDiedVariables(),
						threadId, frameId, varPath);
				changed |= processChangedDelta(this,
						msg.getChangedVariables(), threadId, frameId, varPath);
				changed |= processBornDelta(this, msg.getBornVariables(),
						threadId, frameId, varPath, false);
				if (changed) {
					notifyChangedVariables(threadId, frameId);
				}
				return;
			}
			
			// Every key must be non-empty and unique and must have a non-null value. Any violation
			// aborts the whole message with only a log entry, so listeners receive nothing for it.
			if (debugMessage instanceof ApplicationPropertiesMessage) {
				try {
				final ApplicationPropertiesMessage msg = (ApplicationPropertiesMessage) debugMessage;
				final Map<String, String> properties = Maps.newHashMap();
				for (Object obj : msg.getProperties()) {
					final PropertyPart propertyPart = (PropertyPart) obj;
					final String key = propertyPart.getKey();
					Preconditions.checkState(!Strings.isNullOrEmpty(key),
							"Invalid empty key");
					Preconditions.checkState(!properties.containsKey(key),
							"Property %s already notified", key);
					final String propertyValue = propertyPart.getValue();
					Preconditions.checkNotNull(propertyValue,
							"Missing value for property %s", key);
					properties.put(key, propertyValue);
				}
				notifyRemotePropertiesChanged(properties);
				} catch(Throwable e) {
					Logs.logError(e, null, null);
				}
				return;
			}

			// The listener decides what the disconnect means; this handler does not itself close
			// the connection.
			if (debugMessage instanceof DisconnectMessage) {
				final DisconnectMessage msg = (DisconnectMessage) debugMessage;
				performDisconnectMessage(msg);
				return;
			}

			// Unknown message types are ignored apart from this trace.
			WebDebugCoreDebug.BASE.debug("Unknown message %s", debugMessage);
		} finally {
			// Runs even when the handler threw, so the target's flags always follow the threads'
			// current state.
			updateFlags();
		}
	}

	/**
	 * The target can resume if any suspended thread can resume, and can suspend if any running
	 * thread can suspend. With thread A suspended and resumable and thread B running and
	 * suspendable, both flags become true and the loop stops early. A single STATE change event
	 * fires only if a flag actually flipped; errors are logged, but flips made before the error
	 * still fire the event.
	 */
	private void updateFlags() {
		boolean changed = false;
		try {
			boolean canResumeFlag = false;
			boolean canSuspendFlag = false;
			for (WebThread webThread : getIterableThreads()) {
				if (webThread.isSuspended() && webThread.canResume()) {
					canResumeFlag = true;
				}
				if (!webThread.isSuspended() && webThread.canSuspend()) {
					canSuspendFlag = true;
				}
				if (canResumeFlag && canSuspendFlag) {
					break;
				}
			}
			if (canResume() != canResumeFlag) {
				setCanResume(canResumeFlag);
				changed = true;
			}
			if (canSuspend() != canSuspendFlag) {
				setCanSuspend(canSuspendFlag);
				changed = true;
			}
		} catch (Throwable e) {
			Logs.logError(e, e.getLocalizedMessage(), WebDebugCore.getDefault().getBundle());
		}
		if (changed) {
			this.fireChangeEvent(DebugEvent.STATE);
		}
	}

	/**
	 * Takes a raw List so that both msg.getStack() and Collections.emptyList() can be passed
	 * without a generic mismatch; the unchecked warning is confined to this method.
	 */
	@SuppressWarnings("unchecked")
	private static void setStackFrames(WebThread webThread, List frames) {
		webThread.setStackFrames(frames);
	}

	@Override
	void sendMessage(IDebugMessage debugMessage) throws DebugException {
		try {
			if (!(debugMessage instanceof PingMessage) || ENABLED_DEBUG_PING) {
				WebDebugCoreDebug.BASE.debug("===> %s.sendMessage (%s) : %s",
						this, getLiveStatus(), debugMessage);
			}
			checkNotDied();
			if (!(debugMessage instanceof AddBreakpointMessage)) {
				if (debugMessage instanceof StartMessage)
					this.checkStatus(LiveStatus.INITIALIZING);
				else
					checkStatus(LiveStatus.INITIALIZED);
			}
			// Each send restarts the ten-second idle countdown.
			stopPing();
			try {
				fDebugConnection.send(debugMessage);
			} finally {
				// A return inside finally also discards any exception from send, so a send that
				// fails after a disconnect is silent.
				if (isDisconnected())
					return;
				// No ping runs during INITIALIZING; the first one is scheduled by the
				// SynchronizeDoneMessage send, which happens right after the state becomes
				// INITIALIZED.
				if (getLiveStatus() == LiveStatus.INITIALIZED)
					startPing();
			}
		} catch (Throwable e) {
			throw new DebugException(Statuses.getErrorStatus(e,
					e.getLocalizedMessage(), WebDebugCore.getDefault().getBundle()));
		}
	}

	/**
	 * cancel(true) may interrupt a ping that is already running. Resetting the handle keeps
	 * startPing's precondition true, and failures are only traced.
	 */
	private void stopPing() {
		try {
			if (pingSenderHandle != null) {
				if (ENABLED_DEBUG_PING)
					WebDebugCoreDebug.BASE.debug("Stop Ping (%s)",
							getLiveStatus());
				pingSenderHandle.cancel(true);
				pingSenderHandle = null;
			} else {
				if (ENABLED_DEBUG_PING)
					WebDebugCoreDebug.BASE.debug("Ping already stopped (%s)",
							getLiveStatus());
			}
		} catch (Throwable e) {
			WebDebugCoreDebug.BASE.debug("Stopping Ping failed: %s", e);
		}
	}

	private void startPing() {
		try {
			// Two pending pings are never allowed; a violation, or a scheduler that was already
			// shut down, ends up in the trace below.
			Preconditions.checkState(pingSenderHandle == null,
					"Ping is running");
			if (ENABLED_DEBUG_PING) {
				WebDebugCoreDebug.BASE.debug("Start Ping (%s)", getLiveStatus());
			}
			// One-shot rather than fixed-rate: the ping's own send schedules the next one.
			pingSenderHandle = scheduler.schedule(pingSender, 10,
					TimeUnit.SECONDS);
		} catch (Throwable e) {
			WebDebugCoreDebug.BASE.debug("Start Ping failed: %s", e);
		}
	}

	/**
	 * Does nothing until both the server's synchronize message and the breakpoint installation are
	 * done. Then it switches to INITIALIZED and acknowledges the server; if that acknowledgement
	 * cannot be sent, the target is force-disconnected.
	 */
	private void tryToFinishSynchronization() throws DebugException {
		WebDebugCoreDebug.BASE.debug(
				"Try to finish synchronization (%s) SyncDone=%s InstalledBkps="
						+ "%s", getLiveStatus(), isSychronized(),
				isInstalledBreakpoints());
		if (!isSychronized() || !isInstalledBreakpoints()) {
			return;
		}
		// Must precede the send, because sendMessage only accepts SynchronizeDoneMessage in the
		// INITIALIZED state; the same send also starts the pings.
		setLiveStatus(LiveStatus.INITIALIZED);
		try {
			sendMessage(new SynchronizeDoneMessage());
		} catch (Throwable e) {
			if (!isDisconnected()) {
				disconnect(true);
			}
		}
	}

	/**
	 * Rejects a server whose protocol version is newer than the client's, while equal or older
	 * versions pass: server 3 with client 2 throws, and server 2 with client 3 is accepted. The
	 * flag is set in finally, whether or not the version check threw.
	 */
	private void processSynchronizeMessage(
			SynchronizeMessage debugMessage) throws DebugException {
		try {
			final int serverProtcolVersion = debugMessage.getVersion();
			final int clientProtcolVersion = DebugProtocol.getVersion();
			if (serverProtcolVersion > clientProtcolVersion) {
				throw new DebugException(
						Statuses.getErrorStatus(null, 
								"Invalid server protocol version : " + serverProtcolVersion + " (ClientProtcolVersion=" + clientProtcolVersion + ")", null)
						);
			}
		} finally {
			setSychronized(true);
		}
	}

	/**
	 * Locks this object, like setInstalledBreakpoints, so the two flag updates and their
	 * completion checks never interleave. Only a true value triggers the completion attempt.
	 */
	private synchronized void setSychronized(boolean sychronized) throws DebugException {
		WebDebugCoreDebug.BASE.debug(
				".setSychronized (%s) : %s => %s",
				getLiveStatus(),
				isSychronized(), sychronized);
		fSychronized = sychronized;
		if (isSychronized()) {
			tryToFinishSynchronization();
		}
	}

	private boolean isSychronized() {
		return fSychronized;
	}

	/**
	 * Sends the model's existing breakpoints only when the breakpoint manager is enabled, and only
	 * those supportsBreakpoint accepts. The finally marks installation done even when the manager
	 * is disabled or a send fails, so synchronization is never blocked here.
	 */
	private void installDeferredBreakpoints() throws DebugException {
		WebDebugCoreDebug.BASE.debug("Install Deferred Breakpoints (%s)",
				getLiveStatus());
		try {
			if (!getBreakpointManager().isEnabled()) {
				return;
			}
			final IBreakpoint[] breakpoints = getBreakpointManager()
					.getBreakpoints(getModelIdentifier());
			if (breakpoints != null && breakpoints.length > 0) {
				for (IBreakpoint breakpoint : breakpoints) {
					if (supportsBreakpoint(breakpoint)) {
						// The target is still INITIALIZING here, so that is the state the add must
						// check for, unlike later adds from the breakpoint manager.
						breakpointAdded(breakpoint, LiveStatus.INITIALIZING);
					}
				}
			}
		} finally {
			setInstalledBreakpoints(true);
		}
	}

	private synchronized void setInstalledBreakpoints(boolean installedBreakpoints)
			throws DebugException {
		WebDebugCoreDebug.BASE.debug(
				".setInstalledBreakpoints (%s) : %s => %s", getLiveStatus(),
				isInstalledBreakpoints(), installedBreakpoints);
		fInstalledBreakpoints = installedBreakpoints;
		if (isInstalledBreakpoints()) {
			tryToFinishSynchronization();
		}
	}

	private boolean isInstalledBreakpoints() {
		return fInstalledBreakpoints;
	}

	@Override
	public boolean supportsStorageRetrieval() {
		// Memory blocks are not supported, which is why getMemoryBlock answers null.
		return false;
	}

	@Override
	public IMemoryBlock getMemoryBlock(long startAddress, long length)
			throws DebugException {
		return null;
	}

	private IBreakpointManager getBreakpointManager() {
		return DebugPlugin.getDefault().getBreakpointManager();
	}

	@Override
	public void breakpointAdded(IBreakpoint breakpoint) {
		breakpointAdded(breakpoint, LiveStatus.INITIALIZED);
	}

	private void breakpointAdded(IBreakpoint breakpoint,
			LiveStatus requiredLiveStatus) {
		WebDebugCoreDebug.BASE.debug(
				".breakpointAdded (%s) : %s", getLiveStatus(), breakpoint);
		sendBreakpointChanging(breakpoint, requiredLiveStatus, true);
	}

	@Override
	public void breakpointRemoved(IBreakpoint breakpoint, IMarkerDelta delta) {
		WebDebugCoreDebug.BASE.debug(
				".breakpointRemoved (%s) : %s", getLiveStatus(), breakpoint);
		sendBreakpointChanging(breakpoint, LiveStatus.INITIALIZED, false);
	}

	/**
	 * An edit becomes an add when the breakpoint and the manager are both enabled, and a removal
	 * otherwise. An add for an already registered breakpoint returns early, and a removal of an
	 * unregistered one does nothing. If isEnabled fails, the change is dropped.
	 */
	@Override
	public void breakpointChanged(IBreakpoint breakpoint, IMarkerDelta delta) {
		WebDebugCoreDebug.BASE.debug(
				".breakpointChanged (%s) : %s", getLiveStatus(), breakpoint);
		try {
			if (breakpoint.isEnabled() && getBreakpointManager().isEnabled()) {
				breakpointAdded(breakpoint);
			} else {
				breakpointRemoved(breakpoint, null);
			}
		} catch (CoreException e) {
		}
	}

	/**
	 * On add it skips disabled breakpoints and the instance already registered. It expands the
	 * location into items and sends one AddBreakpointMessage per item, each with a freshly
	 * generated server id, then registers the breakpoint. On remove it skips unregistered ids,
	 * sends one removal per server id, clears the ids and unregisters. A location yielding two
	 * items causes two adds, and later two removes. If a send fails part way, the breakpoint is
	 * not registered.
	 */
	private void sendBreakpointChanging(IBreakpoint breakpoint,
			LiveStatus requiredLiveStatus, boolean addedFlag) {
		if (addedFlag)
			WebDebugCoreDebug.BASE.debug(
					".sendBreakpointChanging[+] " + "(%s) : %s",
					getLiveStatus(), breakpoint);
		else
			WebDebugCoreDebug.BASE.debug(
					".sendBreakpointChanging[-] " + "(%s) : %s",
					getLiveStatus(), breakpoint);
		checkStatus(requiredLiveStatus);
		Preconditions.checkNotNull(breakpoint);
		if (!supportsBreakpoint(breakpoint)) {
			return;
		}
		try {
			final WebBreakpoint webBreakpoint = (WebBreakpoint) breakpoint;
			if (addedFlag) {
				try {
					if (!breakpoint.isEnabled()) {
						return;
					}
				} catch (CoreException e) {
					return;
				}
				// Identity comparison: another instance with the same id is not treated as
				// registered, and registerBreakpoint will then log the duplicate and replace it.
				if (fBreakpoints.get(webBreakpoint.getId()) == webBreakpoint) {
					return;
				}
				final Iterable<String> items = WebBreakpoint.computeItems(
						webBreakpoint.getLocation(),
						webBreakpoint.getModelFile());
				for (String item : items) {
					final String id = webBreakpoint
							.generateNewServerBreakpointId();
					final BreakpointPart breakpointPart = new BreakpointPart(
							id, new BreakLocationPart(
									webBreakpoint.getType(), item, webBreakpoint.getGroup()));
					sendMessage(new AddBreakpointMessage(breakpointPart));
				}
				registerBreakpoint(webBreakpoint);
				return;
			}
			// Removal is keyed by id, so any instance with a registered id is removed.
			if (!fBreakpoints.containsKey(webBreakpoint.getId())) {
				return;
			}
			for (String rtxBkpId : webBreakpoint.getAllServerBrakpointIds()) {
				sendMessage(new RemoveBreakpointMessage(rtxBkpId));
			}
			webBreakpoint.clearServerBreakpointIds();
			unregisterBreakpoint(webBreakpoint);
		} catch (Throwable e) {
			Logs.logError(e, e.getLocalizedMessage(), WebDebugCore.getDefault()
					.getBundle());
		}
	}

	@Override
	public boolean supportsBreakpoint(IBreakpoint breakpoint) {
		if (!(breakpoint instanceof WebBreakpoint)) {
			return false;
		}
		final WebBreakpoint webBreakpoint = (WebBreakpoint) breakpoint;
		final IFile bkpModelFile = webBreakpoint.getModelFile();
		return fModelFile.equals(bkpModelFile);
	}

	/**
	 * Re-adds or removes every breakpoint of the model. Individually disabled breakpoints are
	 * still skipped on add by the isEnabled check in sendBreakpointChanging.
	 */
	@Override
	public void breakpointManagerEnablementChanged(boolean enabled) {
		WebDebugCoreDebug.BASE.debug(".breakpointManagerEnablementChanged ("
				+ "%s) : enabled = %s", getLiveStatus(), enabled);
		checkStatus(WebDebugElement.LiveStatus.INITIALIZED);
		final IBreakpoint[] breakpoints = getBreakpointManager()
				.getBreakpoints(getModelIdentifier());
		if (breakpoints != null && breakpoints.length > 0) {
			for (final IBreakpoint breakpoint : breakpoints) {
				if (enabled) {
					breakpointAdded(breakpoint);
				} else {
					breakpointRemoved(breakpoint, null);
				}
			}
		}
	}

	/**
	 * A duplicate id is logged and the newer breakpoint replaces the older entry.
	 */
	private void registerBreakpoint(WebBreakpoint webBreakpoint) {
		WebDebugCoreDebug.BASE
				.debug("Register breakpoint (%s) : %s", getLiveStatus(),
						webBreakpoint);
		synchronized (fBreakpoints) {
			final String breakpointId = webBreakpoint.getId();
			if (fBreakpoints.containsKey(breakpointId)) {
				Logs.logError(null, "Breakpoint id already registered: "
						+ breakpointId, null);
			}
			fBreakpoints.put(breakpointId, webBreakpoint);
		}
	}

	void unregisterBreakpoint(WebBreakpoint webBreakpoint) {
		WebDebugCoreDebug.BASE.debug("Unregister breakpoint (%s) : %s",
				getLiveStatus(), webBreakpoint);
		synchronized (fBreakpoints) {
			final String breakpointId = webBreakpoint.getId();
			fBreakpoints.remove(breakpointId);
		}
	}

	/**
	 * Linear search, because one WebBreakpoint can own several server ids; null when none matches.
	 */
	private IBreakpoint getBreakpointByServerBreakpointId(
			String serverBreakpointId) {
		synchronized (fBreakpoints) {
			for (final WebBreakpoint webBreakpoint : fBreakpoints.values()) {
				if (webBreakpoint.containsServerBreakpointId(serverBreakpointId)) {
					return webBreakpoint;
				}
			}
		}
		return null;
	}

	private void setDisconnected(boolean disconnected) {
		WebDebugCoreDebug.BASE.debug(".setDisconnected (%s) : %s => %s",
				getLiveStatus(), isDisconnected(), disconnected);
		fDisconnected = disconnected;
	}

	@Override
	public boolean isDisconnected() {
		return fDisconnected;
	}

	private void setCanDisconnect(boolean canDisconnect) {
		WebDebugCoreDebug.BASE.debug(".setCanDisconnect (%s) : %s => %s",
				getLiveStatus(), canDisconnect(), canDisconnect);
		fCanDisconnect = canDisconnect;
	}

	@Override
	public boolean canDisconnect() {
		return fCanDisconnect;
	}

	@Override
	public void disconnect() throws DebugException {
		// A user disconnect, which requires canDisconnect.
		disconnect(false);
	}

	/**
	 * Each teardown step runs in its own try, so one failure does not skip the others. The
	 * collected errors are thrown together as a MultiStatus only after the terminate event has
	 * fired. A target that is already disconnected returns early.
	 */
	private void disconnect(boolean force) throws DebugException {
		WebDebugCoreDebug.BASE.debug(".disconnect" + (force ? " forcing" : "")
				+ " (%s)", getLiveStatus());
		checkNotDied();
		if (!force) {
			Preconditions.checkState(canDisconnect());
		}
		if (isDisconnected()) {
			return;
		}
		final List<IStatus> errors = Lists.newArrayList();

		try {
			// Threads are ended without per-thread UI events; the single target terminate event
			// below covers them.
			terminateAllThreads(false);
		} catch (Throwable e) {
			errors.add(Statuses.getErrorStatus(e, e.getLocalizedMessage(), null));
		}
		try {
			IBreakpointManager breakpointManager = getBreakpointManager();
			breakpointManager.removeBreakpointListener(this);
			breakpointManager.removeBreakpointManagerListener(this);
		} catch (Throwable e) {
			errors.add(Statuses.getErrorStatus(e, e.getLocalizedMessage(), null));
		}
		try {
			this.fReceivedMessageListeners.clear();
		} catch (Throwable e) {
			errors.add(Statuses.getErrorStatus(e, e.getLocalizedMessage(), null));
		}
		
		
		try {
			final IWebDebugElementListener webDebugElementListener = getWebDebugElementListener();
			// A failing listener is logged, not collected, so it never turns the disconnect into
			// an error.
			webDebugElementListener.notifyDebugDisconnected(this);
		} catch (Throwable exception) {
			Logs.logError(exception, null, WebDebugCore.getDefault().getBundle());
		}
		// Flags change first, so the dispatch loop sees the disconnect. Then the connection is
		// closed, the ping stopped and the scheduler shut down, and DIED comes last. If one of
		// these calls throws, the rest of this block is skipped and the error is collected.
		try {
			setSychronized(false);
			setInstalledBreakpoints(false);
			setSuspended(true);
			setCanSuspend(false);
			setCanResume(false);
			setTerminated(true);
			setCanTerminate(false);
			setDisconnected(true);
			setCanDisconnect(false);
			closeConnection();
			stopPing();
			scheduler.shutdownNow();
			setLiveStatus(LiveStatus.DIED);
		} catch (Throwable e) {
			errors.add(Statuses.getErrorStatus(e, e.getLocalizedMessage(), null));
		}

		// Fires even when errors were collected, so the UI always learns the target has ended.
		fireTerminateEvent();
		
		if (!errors.isEmpty()) {
			final String pluginId = WebDebugCore.getDefault().getBundle()
					.getSymbolicName();
			// Plugin-scoped status with code 1 wrapping every collected error.
			final MultiStatus multiStatus = new MultiStatus(pluginId,
					1, errors.toArray(new IStatus[0]),
					"Unexpected disconnect error", null);
			throw new DebugException(multiStatus);
		}

	}

	/**
	 * Null-guarded because a failed constructor can reach disconnect before the connection exists.
	 * A close failure is logged, not thrown.
	 */
	private void closeConnection() {
		WebDebugCoreDebug.BASE.debug("Close Connection (%s)", getLiveStatus());
		try {
			if (fDebugConnection != null) {
				fDebugConnection.close();
			}
		} catch (Throwable e) {
			Logs.logError(e, e.getLocalizedMessage(), WebDebugCore.getDefault()
					.getBundle());
		}
	}

	private void setTerminated(boolean terminated) {
		WebDebugCoreDebug.BASE.debug("%s.setTerminated (%s) : %s => %s", this,
				getLiveStatus(), isTerminated(), terminated);
		fTerminated = terminated;
	}

	@Override
	public boolean isTerminated() {
		return fTerminated;
	}

	private void setCanTerminate(boolean canTerminate) {
		WebDebugCoreDebug.BASE.debug("%s.setCanTerminate (%s) : %s => %s",
				this, getLiveStatus(), canTerminate(), canTerminate);
		fCanTerminate = canTerminate;
	}

	@Override
	public boolean canTerminate() {
		return fCanTerminate;
	}

	/**
	 * Ends all threads with UI events and leaves the connection open. The target is marked
	 * terminated in finally even if a thread fails, and the dispatch loop then stops after its
	 * current receive, which leads to a forced disconnect.
	 */
	@Override
	public void terminate() throws DebugException {
		WebDebugCoreDebug.BASE.debug("%s.terminate (%s)", this, getLiveStatus());
		checkStatus(WebDebugElement.LiveStatus.INITIALIZED);
		Preconditions.checkState(!isTerminated());
		Preconditions.checkState(canTerminate());
		try {
			terminateAllThreads(true);
		} finally {
			setTerminated(true);
			setCanTerminate(false);
		}
	}

	/**
	 * Without a listener the message is ignored. A CONTAINER_SHUTDOWN result marks the web app as
	 * reloading.
	 */
	private void performDisconnectMessage(DisconnectMessage message) {
		final IWebDebugDisconnectListener webDebugDisconnectListener = getWebDebugDisconnectListener();
		if (webDebugDisconnectListener == null) {
			return;
		}
		final DisconnectReason managedDisconnectReason = webDebugDisconnectListener
				.perform(message, this);
		if (DisconnectReason.CONTAINER_SHUTDOWN == managedDisconnectReason) {
			setReloadingWebApp(true);
		}
	}

	private void setReloadingWebApp(boolean reloadingWebApp) {
		WebDebugCoreDebug.BASE.debug("%s.setReloadingWebApp (%s) : %s => %s",
				this, getLiveStatus(), isReloadingWebApp(), reloadingWebApp);
		fReloadingWebApp = reloadingWebApp;
	}

	public boolean isReloadingWebApp() {
		return fReloadingWebApp;
	}

	/**
	 * Only traces the requested value; no field stores it, and isSuspended answers false, so
	 * suspension is reported per thread.
	 */
	private void setSuspended(boolean suspended) {
		WebDebugCoreDebug.BASE.debug("%s.setSuspended (%s) : %s => %s", this,
				getLiveStatus(), isSuspended(), suspended);
	}

	@Override
	public boolean isSuspended() {
		return false;
	}

	private void setCanSuspend(boolean canSuspend) {
		WebDebugCoreDebug.BASE.debug("%s.setCanSuspend (%s) : %s => %s", this,
				getLiveStatus(), canSuspend(), canSuspend);
		fCanSuspend = canSuspend;
	}

	@Override
	public boolean canSuspend() {
		return fCanSuspend;
	}

	@Override
	public void suspend() throws DebugException {
		this.suspendAllThreads(false);
	}

	/**
	 * Requires canSuspend and suspends only the threads still running, then recomputes the flags.
	 * The force argument is passed through to each thread.
	 */
	private void suspendAllThreads(boolean force) throws DebugException {
		WebDebugCoreDebug.BASE.debug("%s.suspend (%s)", this, getLiveStatus());
		checkStatus(WebDebugElement.LiveStatus.INITIALIZED);
		Preconditions.checkState(canSuspend());
		for (WebThread thread : getIterableThreads()) {
			if (!thread.isSuspended()) {
				thread.suspend(force);
			}
		}
		updateFlags();
	}

	private void setCanResume(boolean canResume) {
		WebDebugCoreDebug.BASE.debug("%s.setCanResume (%s) : %s => %s", this,
				getLiveStatus(), canResume(), canResume);
		fCanResume = canResume;
	}

	@Override
	public boolean canResume() {
		return fCanResume;
	}

	@Override
	public void resume() throws DebugException {
		this.resumeAllThreads(false);
	}

	/**
	 * force skips the canResume check, though resume() always passes false. Only suspended threads
	 * are resumed.
	 */
	private void resumeAllThreads(boolean force) throws DebugException {
		WebDebugCoreDebug.BASE.debug("%s.resume (%s)", this, getLiveStatus());
		checkStatus(WebDebugElement.LiveStatus.INITIALIZED);
		if (!force) {
			Preconditions.checkState(canResume());
		}
		for (WebThread thread : getIterableThreads()) {
			if (thread.isSuspended()) {
				thread.resume(force);
			}
		}
		updateFlags();
	}

	/**
	 * Snapshot array in birth order, built under the lock.
	 */
	@Override
	public IThread[] getThreads() throws DebugException {
		synchronized (fThreads) {
			final IThread[] threadArray = new IThread[fThreads.size()];
			int index = 0;
			for (IThread thread : fThreads.values()) {
				threadArray[index] = thread;
				index++;
			}
			return threadArray;
		}
	}

	WebThread getWebThreadById(String threadId) {
		synchronized (fThreads) {
			return fThreads.get(threadId);
		}
	}

	/**
	 * A copy taken under the lock, so callers can iterate without holding it, and threads born or
	 * dying meanwhile do not disturb the loop.
	 */
	private Iterable<WebThread> getIterableThreads() {
		synchronized (fThreads) {
			return Lists.newArrayList(fThreads.values());
		}
	}

	@Override
	public boolean hasThreads() throws DebugException {
		synchronized (fThreads) {
			return !fThreads.isEmpty();
		}
	}

	private void bornThread(String threadId, String threadName,
			IThreadType threadType, ModelURI modelURI) {
		registerThread(threadId, threadName, threadType, modelURI, true);
	}

	private void diedThread(String threadId) {
		unregisterThread(threadId, true);
	}

	/**
	 * A null name falls back to the thread id. An id that is already registered is logged and
	 * replaced, and the earlier WebThread leaves the map without being marked DIED.
	 */
	private void registerThread(String threadId, String threadName,
			IThreadType threadType, ModelURI modelURI, boolean notifyToUI) {
		WebDebugCoreDebug.BASE.debug("Register thread (%s) "
				+ (notifyToUI ? "notifing UI " : "") + ": %s", getLiveStatus(),
				threadId);
		if (threadName == null) {
			threadName = threadId;
		}
		synchronized (fThreads) {
			if (fThreads.containsKey(threadId)) {
				Logs.logError(null, "Thread id already registered", null);
			}
			final WebThread webThread = new WebThread(this, threadId,
					threadName, threadType, modelURI);
			fThreads.put(threadId, webThread);
			// Marked live before its creation event, so the UI never sees a thread that is still
			// initializing.
			webThread.setLiveStatus(LiveStatus.INITIALIZED);
			if (notifyToUI) {
				webThread.fireCreationEvent();
			}
		}
	}

	/**
	 * Removes the thread by id; an unknown id is logged and nothing else happens.
	 */
	void unregisterThread(String threadId, boolean notifyToUI) {
		WebDebugCoreDebug.BASE
				.debug("Unregister thread (%s) "
						+ (notifyToUI ? "notifing UI " : "") + ": %s",
						getLiveStatus(), threadId);
		final WebThread webThread;
		synchronized (fThreads) {
			webThread = fThreads.remove(threadId);
		}
		if (webThread == null) {
			Logs.logError(null,
					"Thread " + threadId + " not found", null);
			return;
		}
		// Frames are cleared before the thread is marked DIED and its terminate event fires, out
		// of the lock: the frames' listeners may wait for the UI thread.
		setStackFrames(webThread, Collections.emptyList());
		webThread.setLiveStatus(LiveStatus.DIED);
		if (notifyToUI) {
			webThread.fireTerminateEvent();
		}
	}

	/**
	 * Iterates a snapshot; a failure on one thread is logged and the remaining threads are still
	 * terminated.
	 */
	private void terminateAllThreads(boolean notifyToUI) {
		WebDebugCoreDebug.BASE.debug("Terminate all threads (%s) "
				+ (notifyToUI ? "notifing UI " : ""), getLiveStatus());
		for (WebThread thread : getIterableThreads()) {
			try {
				thread.terminate(true, notifyToUI);
			} catch (DebugException e) {
				Logs.logError(e, e.getLocalizedMessage(), WebDebugCore
						.getDefault().getBundle());
			}
		}
	}
	
	/**
	 * Turns a lookup error into a log entry and a null result. doGetWebVariablesManager also
	 * returns null when variables are not loaded yet, and the delta helpers treat null as nothing
	 * to apply.
	 */
	private WebVariablesManager getWebVariablesManager(String threadId,
			String frameId, String path) {
		WebVariablesManager webVariablesContainer = null;
		try {
			webVariablesContainer = doGetWebVariablesManager(threadId, frameId,
					path);
		} catch (DebugException e) {
			Logs.logError(e, null, null);
			return webVariablesContainer;
		} finally {
			WebDebugCoreDebug.BASE.debug("Get Variable container (%s) : %s-%s-"
					+ "%s = %s", getLiveStatus(), threadId, frameId, path,
					webVariablesContainer);
		}
		return webVariablesContainer;
	}

	/**
	 * Walks the dotted path down from the frame. For "a.b" it takes the frame's manager, then the
	 * container for "a", then its manager, then the container for "b", and returns that
	 * container's manager; an empty or null path returns the frame's own manager. A missing step
	 * is an error if that manager's variables were loaded, or null if they were not. Empty
	 * segments are skipped, so "a..b" acts like "a.b".
	 */
	private WebVariablesManager doGetWebVariablesManager(String threadId,
			String frameId, String path) throws DebugException {
		final WebThread webThread = getWebThreadById(threadId);
		if (webThread == null) {
			throw new DebugException(Statuses.getErrorStatus(
					null,
					WebThread.class.getSimpleName() + " not found for "
							+ threadId, null));
		}
		final WebStackFrame webStackFrame = webThread
				.getWebStackFrameById(frameId);
		if (webStackFrame == null) {
			throw new DebugException(Statuses.getErrorStatus(null,
					WebStackFrame.class.getSimpleName() + " not found for "
							+ threadId + "-" + frameId, null));
		}
		WebVariablesContainer webVariablesContainer = webStackFrame;
		String localId;
		WebVariablesManager webVariablesManager;
		final StringBuilder sb = new StringBuilder();
		for (Iterator iter = Splitter.on('.').omitEmptyStrings()
				.split(Strings.nullToEmpty(path)).iterator(); iter.hasNext();) {
			localId = (String) iter.next();
			if (sb.length() > 0) {
				sb.append('.');
			}
			// sb holds the prefix walked so far, used only in messages: failing on "b" of "a.b"
			// reports "…-a.b".
			sb.append(localId);
			webVariablesManager = webVariablesContainer.getWebVariablesManager();
			webVariablesContainer = webVariablesManager
					.getWebVariableContainerFor(localId);
			if (webVariablesContainer != null)
				continue;
			else {
				if (webVariablesManager.isInitVariables()) {
					WebDebugCoreDebug.WEB_VARIABLES.debug(
							WebVariablesContainer.class.getSimpleName()
									+ " %s not found under mgr %s", localId,
							webVariablesManager.id);
					throw new DebugException(Statuses.getErrorStatus(null,
							WebVariablesContainer.class.getSimpleName()
									+ " not found for " + threadId + "-"
									+ frameId + "-" + sb.toString(), null));
				} else {
					// variables of this manager not loaded yet
					return null;
				}
			}
		}
		final WebVariablesManager mgr = webVariablesContainer
				.getWebVariablesManager();
		if (mgr == null) {
			WebDebugCoreDebug.WEB_VARIABLES.debug(
					WebVariablesManager.class.getSimpleName()
							+ " not found for " + threadId + "-" + frameId
							+ "-" + sb.toString());
			throw new DebugException(Statuses.getErrorStatus(null,
					WebVariablesManager.class.getSimpleName()
							+ " not found for " + threadId + "-" + frameId
							+ "-" + sb.toString(), null));
		}
		return mgr;
	}

	/**
	 * Requests one manager's variables. An empty path is sent as null, which addresses the frame
	 * itself; the reply is handled as a VariablesMessage. Failures are logged.
	 */
	void askVariables(WebVariablesManager webVariablesManager) {
		WebDebugCoreDebug.BASE.debug("Ask variables (%s) : %s",
				getLiveStatus(), webVariablesManager.id);
		try {
			final String threadId = webVariablesManager.id.threadId;
			final String frameId = webVariablesManager.id.frameId;
			final String path = webVariablesManager.id.path;
			sendMessage(new GetVariablesMessage(threadId, frameId, Strings
					.emptyToNull(path)));
		} catch (Throwable e) {
			Logs.logError(e, e.getLocalizedMessage(), WebDebugCore.getDefault()
					.getBundle());
		}
	}

	/**
	 * Verifies that the thread and frame are still known locally before sending the new value; any
	 * failure, including a missing thread or frame, is logged rather than thrown.
	 */
	public void sendVariableChange(final WebVariable webVariable,
			String newValue) {
		final String threadId = webVariable.getThreadId();
		final String frameId = webVariable.getFrameId();
		final String path = webVariable.getPathId();
		WebDebugCoreDebug.BASE.debug(
				"Send new variable value (%s) : %s-%s-%s => %s",
				getLiveStatus(), threadId, frameId, path, newValue);
		try {
			final WebThread webThread = getWebThreadById(threadId);
			Preconditions.checkNotNull(webThread, "Thread %s not found",
					threadId);
			final WebStackFrame webStackFrame = webThread
					.getWebStackFrameById(frameId);
			Preconditions.checkNotNull(webStackFrame, "Frame %s-%s not found",
					threadId, frameId);
			sendMessage(new SetVariableMessage(threadId, frameId, path, newValue));
		} catch (Throwable e) {
			Logs.logError(e, e.getLocalizedMessage(), WebDebugCore.getDefault()
					.getBundle());
		}
	}

	/**
	 * Unlike the died and changed variants, a null or empty collection still reaches the manager,
	 * so a reset with no variables is applied too. Afterwards each reference part is walked for
	 * nested deltas under its own path.
	 */
	@SuppressWarnings("unchecked")
	private static boolean processBornDelta(WebDebugTarget webDebugTarget,
			Collection variablesPart, String threadId, String frameId,
			String parentVarPath, boolean resetting) {
		if (variablesPart == null) {
			variablesPart = Collections.emptySet();
		}
		final WebVariablesManager webVariablesManager = webDebugTarget
				.getWebVariablesManager(threadId, frameId, parentVarPath);
		if (webVariablesManager == null) {
			return false;
		}
		boolean changed = webVariablesManager.processBornDelta(variablesPart,
				threadId, frameId, parentVarPath, resetting);
		for (Object part : variablesPart) {
			if (part instanceof IVariableDeltaPart) {
				changed |= processVariableDeltaPart(webDebugTarget,
						(IVariableDeltaPart) part, threadId, frameId,
						parentVarPath);
			}
		}
		return changed;
	}

	@SuppressWarnings("unchecked")
	private static boolean processDiedDelta(WebDebugTarget webDebugTarget,
			Collection variablesPart, String threadId, String frameId,
			String parentVarPath) {
		// An empty list means nothing died at this level, so neither the manager nor the children
		// are visited.
		if (variablesPart == null || variablesPart.isEmpty()) {
			return false;
		}
		final WebVariablesManager webVariablesManager = webDebugTarget
				.getWebVariablesManager(threadId, frameId, parentVarPath);
		if (webVariablesManager == null) {
			return false;
		}
		boolean changed = webVariablesManager.processDiedDelta(variablesPart,
				threadId, frameId, parentVarPath);
		for (Object part : variablesPart) {
			if (part instanceof IVariableDeltaPart) {
				changed |= processVariableDeltaPart(webDebugTarget,
						(IVariableDeltaPart) part, threadId, frameId,
						parentVarPath);
			}
		}
		return changed;
	}

	@SuppressWarnings("unchecked")
	private static boolean processChangedDelta(WebDebugTarget webDebugTarget,
			Collection variablesPart, String threadId, String frameId,
			String parentVarPath) {
		// No changes at this level means nothing to apply or recurse into.
		if (variablesPart == null || variablesPart.isEmpty()) {
			return false;
		}
		final WebVariablesManager webVariablesManager = webDebugTarget
				.getWebVariablesManager(threadId, frameId, parentVarPath);
		if (webVariablesManager == null) {
			return false;
		}
		boolean changed = webVariablesManager.processChangedDelta(
				variablesPart, threadId, frameId, parentVarPath);
		for (Object part : variablesPart) {
			if (part instanceof IVariableDeltaPart) {
				changed |= processVariableDeltaPart(webDebugTarget,
						(IVariableDeltaPart) part, threadId, frameId,
						parentVarPath);
			}
		}
		return changed;
	}

	/**
	 * Builds the child path: parent "a" with local id "b" gives "a.b", and an empty parent gives
	 * just "b". A born part recurses into its born children. A died part contributes nothing. A
	 * changed part applies died, changed and born children in the same order as a top-level delta.
	 */
	private static boolean processVariableDeltaPart(
			WebDebugTarget webDebugTarget, IVariableDeltaPart part,
			String threadId, String frameId, String parentVarPath) {
		if (!(part instanceof VariableReferencePart)) {
			return false;
		}
		final String currentVarPath = (Strings.isNullOrEmpty(parentVarPath) ? ""
				: parentVarPath + '.')
				+ ((VariableReferencePart) part).getLocalId();
		boolean changed = false;
		if (part instanceof BornVariablePart) {
			final BornVariablePart deltaVariablePart = (BornVariablePart) part;
			changed |= processBornDelta(webDebugTarget,
					deltaVariablePart.getBornVariables(), threadId, frameId,
					currentVarPath, false);
		} else if (part instanceof DiedVariablePart) {

		} else if (part instanceof ChangedVariablePart) {
			final ChangedVariablePart deltaVariablePart = (ChangedVariablePart) part;
			changed |= processDiedDelta(webDebugTarget,
					deltaVariablePart.getDiedVariables(), threadId, frameId,
					currentVarPath);
			changed |= processChangedDelta(webDebugTarget,
					deltaVariablePart.getChangedVariables(), threadId, frameId,
					currentVarPath);
			changed |= processBornDelta(webDebugTarget,
					deltaVariablePart.getBornVariables(), threadId, frameId,
					currentVarPath, false);
		}
		return changed;
	}

	/**
	 * Fires an EVALUATION change on the frame so views refresh its variables. A missing thread, a
	 * missing frame or a frame that is not live is logged.
	 */
	final void notifyChangedVariables(String threadId, String frameId) {
		WebDebugCoreDebug.BASE.debug("%s.notifyChangedVariables (%s)", this,
				getLiveStatus());
		try {
			final WebThread webThread = getWebThreadById(threadId);
			Preconditions.checkNotNull(webThread, "Thread %s not found",
					threadId);
			final WebStackFrame webStackFrame = webThread
					.getWebStackFrameById(frameId);
			Preconditions.checkNotNull(webStackFrame, "Frame %s not found",
					frameId);
			webStackFrame.checkStatus(LiveStatus.INITIALIZED);
			webStackFrame.fireChangeEvent(DebugEvent.EVALUATION);
		} catch (Throwable e) {
			Logs.logError(e, null, null);
		}
	}

	/**
	 * Derives the id from the container: a frame gives thread and frame with no path, and a
	 * variable value adds its path. Other container types are reported through notSupported. A
	 * descriptor saved for the same id rebuilds the manager with its earlier state; otherwise a
	 * new manager is made. The descriptor is not removed from the map here.
	 */
	WebVariablesManager createWebVariablesManager(
			WebVariablesContainer webVariablesContainer) throws DebugException {
		String threadId = null;
		String frameId = null;
		String pathId = null;
		if (webVariablesContainer instanceof WebStackFrame) {
			threadId = ((WebStackFrame) webVariablesContainer).getThreadId();
			frameId = ((WebStackFrame) webVariablesContainer).getId();
		} else if (webVariablesContainer instanceof WebVariableValue) {
			threadId = ((WebVariableValue) webVariablesContainer).getThreadId();
			frameId = ((WebVariableValue) webVariablesContainer).getFrameId();
			pathId = ((WebVariableValue) webVariablesContainer).getPathId();
		} else
			notSupported("Invalid container " + webVariablesContainer);
		final WebVariablesManagerId id = new WebVariablesManagerId(threadId,
				frameId, pathId);
		final WebVariablesManagerDescriptor webVariablesManagerDescriptor = fWebVariablesManagerDescriptorMap
				.get(id);
		final WebVariablesManager webVariablesManager;
		if (webVariablesManagerDescriptor != null) {
			webVariablesManager = webVariablesManagerDescriptor.buildManager(webVariablesContainer, frameId);
		} else {
			webVariablesManager = new WebVariablesManager(webVariablesContainer, id);
		}
		return webVariablesManager;
	}

	/**
	 * Saves the manager's state as a descriptor under its id before disposing it, so a later
	 * manager for the same id can be rebuilt from it. If the descriptor cannot be created, the
	 * error is logged and the manager is still disposed.
	 */
	void discardWebVariablesManager(WebVariablesManager webVariablesManager) {
		Preconditions.checkNotNull(webVariablesManager);
		WebVariablesManagerDescriptor webVariablesManagerDescriptor = null;
		try {
			webVariablesManagerDescriptor = webVariablesManager
					.createDescriptor();
		} catch (DebugException e) {
			Logs.logError(e, e.getLocalizedMessage(), WebDebugCore.getDefault().getBundle());
		}
		if (webVariablesManagerDescriptor != null) {
			registerDescriptor(webVariablesManager.id,
					webVariablesManagerDescriptor);
		}
		webVariablesManager.dispose();
	}

	/**
	 * Re-keys every descriptor of the thread from previousId to newFrameId; (t1,f3,"a") and
	 * (t1,f3,null) become (t1,f5,"a") and (t1,f5,null). Matches are collected first, because the
	 * map cannot be changed while its entry set is being iterated.
	 */
	void moveWebVariablesManagerDescriptor(String threadId, String previousId,
			String newFrameId) {
		WebDebugCoreDebug.BASE.debug(
				"%s.moveWebVariablesManagerDescriptor (%s) : %s => %s", this,
				getLiveStatus(), previousId, newFrameId);
		Preconditions.checkArgument(!Strings.isNullOrEmpty(threadId));
		Preconditions.checkArgument(!Strings.isNullOrEmpty(previousId));
		Preconditions.checkArgument(!Strings.isNullOrEmpty(newFrameId));
		synchronized (fWebVariablesManagerDescriptorMap) {
			final Set<WebVariablesManagerId> idsToRemove = Sets.newHashSet();
			final Set<WebVariablesManagerDescriptor> descrs = Sets.newHashSet();
			for (Map.Entry<WebVariablesManagerId, WebVariablesManagerDescriptor> entry : fWebVariablesManagerDescriptorMap
					.entrySet()) {
				final WebVariablesManagerId id = entry.getKey();
				final WebVariablesManagerDescriptor descr = entry.getValue();
				if (!threadId.equals(id.threadId))
					continue;
				if (!previousId.equals(id.frameId))
					continue;
				Preconditions.checkNotNull(descr);
				idsToRemove.add(id);
				descrs.add(descr);
			}

			for (WebVariablesManagerId idToRemove : idsToRemove)
				unregisterDescriptor(idToRemove);
			for (WebVariablesManagerDescriptor descr : descrs) {
				final WebVariablesManagerId newId = descr
						.setFrameId(newFrameId);
				registerDescriptor(newId, descr);
			}
		}
	}

	/**
	 * The key must equal the id the descriptor computes for itself, which keeps map keys and
	 * descriptors consistent; an existing entry is replaced.
	 */
	private void registerDescriptor(WebVariablesManagerId id,
			WebVariablesManagerDescriptor webVariablesManagerDescriptor) {
		synchronized (fWebVariablesManagerDescriptorMap) {
			Preconditions.checkNotNull(id);
			Preconditions.checkNotNull(webVariablesManagerDescriptor);
			final WebVariablesManagerId id2 = webVariablesManagerDescriptor
					.createWebVariablesManagerId();
			Preconditions.checkArgument(id.equals(id2));
			fWebVariablesManagerDescriptorMap.put(id,
					webVariablesManagerDescriptor);
		}
	}

	/**
	 * Removing an id that is not present is a state error.
	 */
	private void unregisterDescriptor(WebVariablesManagerId idToRemove) {
		synchronized (fWebVariablesManagerDescriptorMap) {
			Preconditions.checkNotNull(idToRemove);
			Preconditions.checkState(
					fWebVariablesManagerDescriptorMap.containsKey(idToRemove),
					"Descriptor %s not found", idToRemove);
			fWebVariablesManagerDescriptorMap.remove(idToRemove);
		}
	}

	/**
	 * Lazy discovery: scans the extension point's "listener" elements and keeps the one whose
	 * model id is "web.debugModel". A second match fails the checkState, which is caught and
	 * logged, and the first match is kept. While none is found, each call scans again and warns.
	 */
	static final IWebDebugElementListener getWebDebugElementListener() {
		if (webDebugElementListener == null)
			for (IConfigurationElement elem :
				ExtensionPoints.getConfigurationElements(
						"com.cyderex.ide.debug.core.webDebugElementListener",
						"listener", null)) {
				try {
					IWebDebugElementListener listener = (IWebDebugElementListener) elem
							.createExecutableExtension("class");
					if ("web.debugModel".equals(listener.getModelIdentifier()))
					{
						Preconditions.checkState(
								WebDebugTarget.webDebugElementListener == null,
								"Listener duplicated for debug model id web.debugModel");
						WebDebugTarget.webDebugElementListener = listener;
					}
				} catch (Throwable e) {
					Logs.logError(e, null, null);
				}
			}
		if (webDebugElementListener == null)
			Logs.logWarning(null, "Listener not found for debug model id web.debugModel", null);
		return webDebugElementListener;
	}

	/**
	 * Forwards to the element listener if one exists; its failures are logged and never reach the
	 * caller.
	 */
	void notifyStackFramesChanged(WebThread webThread,
			List<WebStackFrame> newStackFrames,
			List<WebStackFrame> oldStackFrames) {
		if (getWebDebugElementListener() == null) {
			return;
		}
		try {
			getWebDebugElementListener().notifyStackFramesChanged(webThread,
					newStackFrames, oldStackFrames);
		} catch (Throwable e) {
			Logs.logError(e, e.getLocalizedMessage(), WebDebugCore.getDefault()
					.getBundle());
		}
	}

	/**
	 * The frame is resolved from the manager's id, and is null if the thread is gone; listener
	 * failures are logged.
	 */
	void notifyBornVariables(WebVariablesManager webVariablesManager,
			List<WebVariable> newVariables, List<WebVariable> oldVariables) {
		if (getWebDebugElementListener() == null) {
			return;
		}
		try {
			WebThread webThread = getWebThreadById(webVariablesManager.id.threadId);
			WebStackFrame webStackFrame = 
					(webThread != null ? webThread.getWebStackFrameById(webVariablesManager.id.frameId) : null);
			getWebDebugElementListener().notifyBornVariables(
					webStackFrame,
					newVariables, oldVariables);
		} catch (Throwable e) {
			Logs.logError(e, e.getLocalizedMessage(), 
					WebDebugCore.getDefault().getBundle());
		}
	}

	void notifyDiedVariables(WebVariablesManager webVariablesManager,
			List<WebVariable> newVariables, List<WebVariable> oldVariables) {
		if (getWebDebugElementListener() == null) {
			return;
		}
		try {
			WebThread webThread = getWebThreadById(webVariablesManager.id.threadId);
			WebStackFrame webStackFrame = 
					(webThread != null ? webThread.getWebStackFrameById(webVariablesManager.id.frameId) : null);
			getWebDebugElementListener().notifyDiedVariables(
					webStackFrame,
					newVariables, oldVariables);
		} catch (Throwable e) {
			Logs.logError(e, e.getLocalizedMessage(), 
					WebDebugCore.getDefault().getBundle());
		}
	}

	void notifyChangedVariables(WebVariablesManager webVariablesManager,
			List<WebVariable> newVariables, List<WebVariable> oldVariables) {
		if (getWebDebugElementListener() == null) {
			return;
		}
		try {
			final WebThread webThread = getWebThreadById(webVariablesManager.id.threadId);
			final WebStackFrame webStackFrame = 
					(webThread != null ? webThread.getWebStackFrameById(webVariablesManager.id.frameId) : null);
			getWebDebugElementListener().notifyChangedVariables(
					webStackFrame,
					newVariables, oldVariables);
		} catch (Throwable e) {
			Logs.logError(e, e.getLocalizedMessage(), 
					WebDebugCore.getDefault().getBundle());
		}
	}

	/**
	 * The reply arrives as an ApplicationPropertiesMessage and is handed to the registered
	 * properties listeners.
	 */
	public void askWebApplicationProperties() {
		WebDebugCoreDebug.BASE.debug("Get web application  properties (%s)", getLiveStatus());
		try {
			sendMessage(new GetPropertiesMessage());
		} catch (Throwable e) {
			Logs.logError(e, e.getLocalizedMessage(), WebDebugCore.getDefault()
					.getBundle());
		}
	}

	/**
	 * Null listeners are ignored, and a listener already present, judged by equals, is not added
	 * twice.
	 */
	public void addReceivedMessageListener(IRemotePropertiesListener listener) {
		if (fReceivedMessageListeners == null || listener == null) {
			return;
		}
		if (!fReceivedMessageListeners.contains(listener)) {
			fReceivedMessageListeners.add(listener);
		}
	}

	public void removeReceivedMessageListener(
			IRemotePropertiesListener listener) {
		if (fReceivedMessageListeners == null || listener == null) {
			return;
		}
		if (fReceivedMessageListeners.contains(listener)) {
			fReceivedMessageListeners.remove(listener);
		}
	}

	/**
	 * Iterates a copy, so a listener may add or remove listeners during the callback. Each
	 * listener's failure is logged on its own, and the sorted string is built only when tracing is
	 * on.
	 */
	void notifyRemotePropertiesChanged(final Map<String, String> properties) {
		if (WebDebugCoreDebug.BASE.isEnabled()) {
			WebDebugCoreDebug.BASE.debug("%s.notifyNotifyReceivedMessage: %s",
					this, getChangedPropertiesAsString(properties));
		}
		for (IRemotePropertiesListener listener : Lists
				.newArrayList(fReceivedMessageListeners))
			try {
				listener.notifyRemotePropertiesChanged(properties);
			} catch (Throwable e) {
				Logs.logError(e, null, null);
			}
	}

	/**
	 * One key=value line per entry, sorted by key after a leading newline: {b=2, a=1} gives
	 * "\na=1\nb=2\n". A null or empty map gives an empty string.
	 */
	private static String getChangedPropertiesAsString(
			Map<String, String> properties) {
		final StringBuilder sb = new StringBuilder();
		if (properties != null && !properties.isEmpty()) {
			sb.append("\n");
			final List<String> keys = Lists.newArrayList(properties.keySet());
			Collections.sort(keys);
			for (String key : keys) {
				final String v = properties.get(key);
				sb.append(key + "=" + v + "\n");
			}
		}
		return sb.toString();
	}

}
