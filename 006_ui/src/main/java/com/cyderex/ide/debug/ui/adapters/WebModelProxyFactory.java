/*
 * Supplies debug-viewer model proxies for the web debugger: the Debug view gets a target proxy for
 * a WebDebugTarget, the Variables view gets a proxy for a WebStackFrame, and any other view or
 * element gets null. Each proxy builds its own debug event handlers, which turn platform debug
 * events into model deltas for the viewer. The thread, stack frame, target and variables handlers
 * pass each delta to their superclass and then to the static fireDelta, which only traces it.
 * While EVENT_HANDLER tracing is enabled, the target proxy also gets a handler that claims and
 * logs every event.
 */
package com.cyderex.ide.debug.ui.adapters;

import com.cyderex.commons.base.ImmutablePair;
import com.cyderex.commons.eclipse.core.runtime.Logs;
import com.cyderex.ide.debug.core.debug.WebDebugCoreDebug;
import com.cyderex.ide.debug.core.model.WebDebugTarget;
import com.cyderex.ide.debug.core.model.WebStackFrame;
import com.cyderex.ide.debug.core.model.WebThread;

import org.eclipse.debug.core.DebugEvent;
import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.debug.core.ILaunch;
import org.eclipse.debug.core.ILaunchManager;
import org.eclipse.debug.core.model.IDebugTarget;
import org.eclipse.debug.core.model.ISuspendResume;
import org.eclipse.debug.core.model.IThread;
import org.eclipse.debug.internal.ui.viewers.model.provisional.IModelDelta;
import org.eclipse.debug.internal.ui.viewers.model.provisional.IModelProxy;
import org.eclipse.debug.internal.ui.viewers.model.provisional.IModelProxyFactory;
import org.eclipse.debug.internal.ui.viewers.model.provisional.IPresentationContext;
import org.eclipse.debug.internal.ui.viewers.model.provisional.ModelDelta;
import org.eclipse.debug.internal.ui.viewers.provisional.AbstractModelProxy;
import org.eclipse.debug.internal.ui.viewers.update.DebugEventHandler;
import org.eclipse.debug.internal.ui.viewers.update.DebugTargetEventHandler;
import org.eclipse.debug.internal.ui.viewers.update.DebugTargetProxy;
import org.eclipse.debug.internal.ui.viewers.update.DefaultVariableViewModelProxy;
import org.eclipse.debug.internal.ui.viewers.update.StackFrameEventHandler;
import org.eclipse.debug.internal.ui.viewers.update.ThreadEventHandler;
import org.eclipse.debug.internal.ui.viewers.update.VariablesViewEventHandler;
import org.eclipse.debug.ui.IDebugUIConstants;

final class WebModelProxyFactory implements IModelProxyFactory {

	@Override
	public IModelProxy createModelProxy(Object element,
			IPresentationContext context) {
		// The view id picks the proxy kind; an element of the wrong type for that view falls
		// through to null, so no proxy is installed for it.
		final String id = context.getId();
		if (IDebugUIConstants.ID_DEBUG_VIEW.equals(id)) {
			if (element instanceof WebDebugTarget) {
				WebDebugCoreDebug.EVENT_HANDLER
						.debug("GetDebugTargetProxy");
				return new WebDebugTargetProxy((IDebugTarget) element);
			}
		} else if (IDebugUIConstants.ID_VARIABLE_VIEW.equals(id)) {
			if (element instanceof WebStackFrame) {
				WebDebugCoreDebug.EVENT_HANDLER
						.debug("GetVariableViewModelProxy");
				return new WebVariableViewModelProxy((WebStackFrame) element);
			}
		}
		return null;
	}

	/**
	 * Shared trace hook for the deltas fired below; it only logs the handler and delta to
	 * EVENT_HANDLER and neither changes nor sends the delta, so overriding handlers must still
	 * call their superclass fireDelta.
	 */
	static final void fireDelta(final DebugEventHandler debugEventHandler,
			final IModelDelta delta) {
		WebDebugCoreDebug.EVENT_HANDLER.debug("%s.FireUIDelta: %s",
				debugEventHandler, (Object) delta);
	}

	/**
	 * Variables-view proxy for one stack frame; it keeps the frame in fFrame so its handler can
	 * check liveness and aim deltas at it.
	 */
	private static final class WebVariableViewModelProxy extends
			DefaultVariableViewModelProxy {

		private WebStackFrame fFrame;

		public WebVariableViewModelProxy(WebStackFrame frame) {
			super(frame);
			fFrame = frame;
		}

		/**
		 * Installs a single web handler in place of the default set, so this proxy reacts only to
		 * events that handler accepts.
		 */
		@Override
		protected DebugEventHandler[] createEventHandlers() {
			return new DebugEventHandler[] { new WebVariablesViewEventHandler(
					this) };
		}
	}

	private static final class WebVariablesViewEventHandler extends
			VariablesViewEventHandler {

		private final WebVariableViewModelProxy proxy;

		public WebVariablesViewEventHandler(
				WebVariableViewModelProxy modelProxy) {
			// The base handler gets the frame as well; the proxy is kept in its concrete type
			// because fFrame is only reachable through it.
			super(modelProxy, modelProxy.fFrame);
			proxy = modelProxy;
		}

		@Override
		protected boolean handlesEvent(final DebugEvent event) {
			// Only events whose source is a WebStackFrame are handled; thread and target events
			// are ignored by this proxy.
			return event.getSource() instanceof WebStackFrame;
		}

		@Override
		protected void refreshRoot(DebugEvent event) {
			// An event from a suspend/resume source that is not currently suspended causes no
			// refresh.
			if ((event.getSource() instanceof ISuspendResume)
					&& !((ISuspendResume) event.getSource()).isSuspended()) {
				return;
			}
			// A frame that is no longer alive is not refreshed either.
			if (!proxy.fFrame.isAlive()) {
				return;
			}
			// A CONTENT delta on the frame asks the viewer to re-fetch the frame's children, its
			// variables.
			ModelDelta delta = new ModelDelta(proxy.fFrame,
					IModelDelta.CONTENT);
			fireDelta(delta);
		}

		@Override
		protected void fireDelta(final IModelDelta delta) {
			// Superclass first so the viewer still gets the delta, then the trace.
			super.fireDelta(delta);
			WebModelProxyFactory.fireDelta(this, delta);
		}
	}

	static final class WebDebugTargetProxy extends DebugTargetProxy {

		public WebDebugTargetProxy(IDebugTarget target) {
			super(target);
		}

		/**
		 * The target, thread and stack-frame handlers each wrap fireDelta with the trace call; the
		 * stack-frame handler is built with the thread handler.
		 */
		@Override
		protected DebugEventHandler[] createEventHandlers() {
			WebThreadEventHandler threadEventHandler = new WebThreadEventHandler(
					this) {
				@Override
				protected void fireDelta(final IModelDelta delta) {
					super.fireDelta(delta);
					WebModelProxyFactory.fireDelta(this, delta);
				}
			};
			StackFrameEventHandler stackFrameEventHandler = new StackFrameEventHandler(
					this, threadEventHandler) {
				@Override
				protected void fireDelta(final IModelDelta delta) {
					super.fireDelta(delta);
					WebModelProxyFactory.fireDelta(this, delta);
				}
			};
			DebugTargetEventHandler debugTargetEventHandler = new DebugTargetEventHandler(
					this) {
				@Override
				protected void fireDelta(final IModelDelta delta) {
					super.fireDelta(delta);
					WebModelProxyFactory.fireDelta(this, delta);
				}
			};
			// The logging handler exists only while EVENT_HANDLER tracing is enabled; otherwise
			// the array holds just the three working handlers.
			TestDebugEventHandler testDebugEventHandler = WebDebugCoreDebug.EVENT_HANDLER
					.isEnabled() ?

			new TestDebugEventHandler(this)

			: null;
			return testDebugEventHandler != null ?

			new DebugEventHandler[] { testDebugEventHandler,
					debugTargetEventHandler, threadEventHandler,
					stackFrameEventHandler }

					:

					new DebugEventHandler[] { debugTargetEventHandler,
							threadEventHandler, stackFrameEventHandler };
		}
	}

	/**
	 * Tracing-only handler: it claims every event and each callback only logs, and its fireDelta
	 * does not call the superclass, so it sends nothing to the viewer.
	 */
	private static final class TestDebugEventHandler extends DebugEventHandler {

		public TestDebugEventHandler(AbstractModelProxy proxy) {
			super(proxy);
			WebDebugCoreDebug.EVENT_HANDLER.debug("%s.new", (Object) this);
		}

		@Override
		protected boolean handlesEvent(DebugEvent event) {
			// Accepting every event lets it trace events from any source.
			return true;
		}

		@Override
		protected void handleCreate(DebugEvent event) {
			WebDebugCoreDebug.EVENT_HANDLER.debug(
					"%s.handleCreate: %s",this, event);
		}

		@Override
		protected void handleTerminate(DebugEvent event) {
			WebDebugCoreDebug.EVENT_HANDLER.debug(
					"%s.handleTerminate: %s",this, event);
		}

		@Override
		protected void handleSuspend(DebugEvent event) {
			WebDebugCoreDebug.EVENT_HANDLER.debug(
					"%s.handleSuspend: %s",this, event);
		}

		@Override
		protected void handleResumeExpectingSuspend(DebugEvent resume) {
			WebDebugCoreDebug.EVENT_HANDLER.debug(
					"%s.handleResumeExpectingSuspend: %s",this, resume);
		}

		@Override
		protected void handleResume(DebugEvent event) {
			WebDebugCoreDebug.EVENT_HANDLER.debug(
					"%s.handleResume: %s",this, event);
		}

		@Override
		protected void handleChange(DebugEvent event) {
			WebDebugCoreDebug.EVENT_HANDLER.debug(
					"%s.handleChange: %s",this, event);
		}

		@Override
		protected void handleOther(DebugEvent event) {
			WebDebugCoreDebug.EVENT_HANDLER.debug(
					"%s.handleOther: %s",this, event);
		}

		@Override
		protected void handleSuspendTimeout(DebugEvent event) {
			WebDebugCoreDebug.EVENT_HANDLER.debug(
					"%s.handleSuspendTimeout: %s",this, event);
		}

		@Override
		protected void handleLateSuspend(DebugEvent suspend, DebugEvent resume) {
			WebDebugCoreDebug.EVENT_HANDLER.debug(
					"%s.handleLateSuspend: %s \n %s",this, suspend, resume);
		}

		@Override
		protected void refreshRoot(DebugEvent event) {
			WebDebugCoreDebug.EVENT_HANDLER.debug(
					"%s.refreshRoot: %s",this, event);
		}

		@Override
		protected void fireDelta(IModelDelta delta) {
			WebDebugCoreDebug.EVENT_HANDLER.debug(
					"%s.fireDelta: %s",this, delta);
		}
	}

	/**
	 * Thread handler that, when a WebThread is created, expands the Debug view down to that thread
	 * with one path delta from the launch manager instead of the default create handling.
	 */
	static class WebThreadEventHandler extends ThreadEventHandler {

		public WebThreadEventHandler(AbstractModelProxy proxy) {
			super(proxy);
		}

		/**
		 * Builds the path from launch manager to launch, target and thread; each node carries its
		 * index among its parent's children and its own child count, with EXPAND on target and
		 * thread and no flags on the launch. Example: second of three launches, first target,
		 * third of four threads with five frames gives launch at 1, target at 0, thread at 2 with
		 * 5 children. Any failure, such as a target that is not a WebDebugTarget, is logged and
		 * yields null.
		 */
		private ImmutablePair<ModelDelta, ModelDelta> buildExpandThread(IThread fThread) {
			try {
				WebThread webThread = (WebThread) fThread;
				WebDebugTarget webDebugTarget = (WebDebugTarget) webThread
						.getDebugTarget();
				ILaunchManager manager = DebugPlugin.getDefault()
						.getLaunchManager();
				// The root carries NO_CHANGE; it only anchors the path, and it is the node that
				// gets fired.
				ModelDelta delta = new ModelDelta(manager, IModelDelta.NO_CHANGE);
				ModelDelta node = delta;
				Object[] parentChildren = manager.getLaunches();
				ILaunch launch = webDebugTarget.getLaunch();
				// parentChildren is reused: it first holds the parent's children to find this
				// node's index, then is replaced by this node's own children for the child count
				// and the next index lookup.
				int index = indexOf(parentChildren, launch);
				parentChildren = launch.getChildren();
				node = node.addNode(launch, index, 0, parentChildren.length);
				index = indexOf(parentChildren, webDebugTarget);
				parentChildren = webDebugTarget.getThreads();
				node = node.addNode(webDebugTarget, index,
						IModelDelta.EXPAND, parentChildren.length);
				index = indexOf(parentChildren, webThread);
				parentChildren = webThread.getStackFrames();
				node = node.addNode(webThread, index, IModelDelta.EXPAND,
						parentChildren.length);
				// The pair holds the root and the thread node; only the root is fired.
				return ImmutablePair.of(delta, node);
			} catch (Throwable e) {
				Logs.logError(e, null, null);
				return null;
			}
		}

		@Override
		protected void handleCreate(DebugEvent event) {
			Object src = event.getSource();
			if (src instanceof WebThread) {
				ImmutablePair<ModelDelta, ModelDelta> p = buildExpandThread((WebThread) src);
				// The superclass handles creation only when the path could not be built.
				if (p != null) {
					fireDelta(p.first);
					return;
				}
			}
			super.handleCreate(event);
		}
		
		@Override
		protected boolean handlesEvent(DebugEvent event) {
			// Only WebThread sources are handled here; frame and target events go to their own
			// handlers.
			return event.getSource() instanceof WebThread;
		}
	}
}
