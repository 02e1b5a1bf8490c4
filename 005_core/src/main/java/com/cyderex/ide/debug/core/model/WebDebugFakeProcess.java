package com.cyderex.ide.debug.core.model;

import com.google.common.collect.Maps;

import java.util.Map;

import org.eclipse.core.runtime.PlatformObject;
import org.eclipse.debug.core.DebugEvent;
import org.eclipse.debug.core.DebugException;
import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.debug.core.IDebugEventSetListener;
import org.eclipse.debug.core.ILaunch;
import org.eclipse.debug.core.ILaunchListener;
import org.eclipse.debug.core.model.IDebugTarget;
import org.eclipse.debug.core.model.IProcess;
import org.eclipse.debug.core.model.IStreamsProxy;

/**
 * The process shown for a web debug target in the Debug view. The debugged application runs in a
 * web container the IDE did not start, so this process has no streams: it follows the target's
 * life and ends it by disconnecting. It carries the attributes the property pages store on it. It
 * joins the launch once the target has (a target that failed to connect leaves no process behind).
 */
final class WebDebugFakeProcess extends PlatformObject implements IProcess, IDebugEventSetListener, ILaunchListener {

	private final WebDebugTarget fTarget;

	private final String fLabel;

	private final Map<String, String> fAttributes = Maps.newHashMap();

	private boolean fTerminateFired;

	private boolean fAdded;

	WebDebugFakeProcess(WebDebugTarget target, String label) {
		fTarget = target;
		fLabel = label;
		DebugPlugin.getDefault().addDebugEventListener(this);
		DebugPlugin.getDefault().getLaunchManager().addLaunchListener(this);
	}

	@Override
	public void launchChanged(ILaunch launch) {
		if (launch != fTarget.getLaunch() || launch.getDebugTarget() != fTarget) {
			return;
		}
		synchronized (this) {
			if (fAdded) {
				return;
			}
			fAdded = true;
		}
		DebugPlugin.getDefault().getLaunchManager().removeLaunchListener(this);
		launch.addProcess(this);
	}

	@Override
	public void launchAdded(ILaunch launch) {
	}

	@Override
	public void launchRemoved(ILaunch launch) {
		if (launch == fTarget.getLaunch()) {
			DebugPlugin.getDefault().getLaunchManager().removeLaunchListener(this);
			DebugPlugin.getDefault().removeDebugEventListener(this);
		}
	}

	@Override
	public String getLabel() {
		return fLabel;
	}

	@Override
	public ILaunch getLaunch() {
		return fTarget.getLaunch();
	}

	@Override
	public IStreamsProxy getStreamsProxy() {
		return null;
	}

	@Override
	public void setAttribute(String key, String value) {
		synchronized (fAttributes) {
			fAttributes.put(key, value);
		}
		fireEvent(new DebugEvent(this, DebugEvent.CHANGE));
	}

	@Override
	public String getAttribute(String key) {
		synchronized (fAttributes) {
			return fAttributes.get(key);
		}
	}

	@Override
	public int getExitValue() throws DebugException {
		if (!isTerminated()) {
			fTarget.notSupported("The debugged application is still connected");
		}
		return 0;
	}

	@Override
	public boolean canTerminate() {
		return !isTerminated() && fTarget.canDisconnect();
	}

	@Override
	public boolean isTerminated() {
		return fTarget.isTerminated() || fTarget.isDisconnected();
	}

	/**
	 * The web application keeps running: terminating the process only ends the debug session.
	 */
	@Override
	public void terminate() throws DebugException {
		if (canTerminate()) {
			fTarget.disconnect();
		}
	}

	@SuppressWarnings({ "rawtypes", "unchecked" })
	@Override
	public Object getAdapter(Class adapter) {
		if (adapter == IDebugTarget.class) {
			return fTarget;
		}
		if (adapter == ILaunch.class) {
			return getLaunch();
		}
		return super.getAdapter(adapter);
	}

	/**
	 * Fires this process's terminate event once its target has ended, so the Debug view and the
	 * launch see the process end with it.
	 */
	@Override
	public void handleDebugEvents(DebugEvent[] events) {
		for (DebugEvent event : events) {
			if (event.getKind() == DebugEvent.TERMINATE && event.getSource() == fTarget) {
				synchronized (this) {
					if (fTerminateFired) {
						return;
					}
					fTerminateFired = true;
				}
				DebugPlugin.getDefault().removeDebugEventListener(this);
				fireEvent(new DebugEvent(this, DebugEvent.TERMINATE));
				return;
			}
		}
	}

	private static void fireEvent(DebugEvent event) {
		DebugPlugin plugin = DebugPlugin.getDefault();
		if (plugin != null) {
			plugin.fireDebugEventSet(new DebugEvent[] { event });
		}
	}
}
