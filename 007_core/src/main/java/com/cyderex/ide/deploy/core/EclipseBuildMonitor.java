/*
 * Bridges the build framework's progress and logging calls to Eclipse progress monitors and deploy
 * notifications. Monitors form a stack seeded with the caller's monitor: subTask pushes a
 * SubProgressMonitor that uses ticks of the current top, and taskDone pops and finishes the top,
 * so each subTask needs a matching taskDone. beginWork, worked and details act on the current top,
 * and logs go to DeployCore for this context.
 */
package com.cyderex.ide.deploy.core;

import com.google.common.collect.Queues;
import com.cyderex.project.build.BuildMonitor;

import java.util.Deque;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.SubProgressMonitor;

public class EclipseBuildMonitor extends BuildMonitor {

	private final DeployContext context;
	private final Deque<MonitorInfo> monitors;

	public EclipseBuildMonitor(DeployContext context, IProgressMonitor monitor) {
		this.context = context;
		this.monitors = Queues.newArrayDeque();
		monitors.push(new MonitorInfo(monitor, null));
	}
	
	public void doLog(String message, BuildMonitor.Priority priority) {
        // Priority name is prefixed, e.g. "[ERROR] message".
        message = '[' + priority.name() + "] " + message; //$NON-NLS-1$
        DeployCore.getDefault().notifyDeployMessage(context, message, priority.level);
	}
	
	public void doLog(String message, Throwable exception) {
        message = '[' + BuildMonitor.Priority.ERROR.name() + "] " + message; //$NON-NLS-1$
        // A logged exception is reported as the deployment stopping.
        DeployCore.getDefault().notifyDeployStopped(context, message, exception);
	}
	
	public void beginWork(String name, int ticks) {
		super.beginWork(name, ticks);
		MonitorInfo mi = monitors.peek();
		mi.monitor.beginTask("", ticks);
		mi.monitor.subTask(name);
		mi.subTaskName = name;
	}

	public void subTask(String name, int ticks) {
		MonitorInfo mi = monitors.peek();
		mi.monitor.subTask(name);
		mi.subTaskName = name;
		// The child monitor is created from the top after its sub-task name is recorded, so
		// details on the parent can still show it.
		monitors.push(new MonitorInfo(new SubProgressMonitor(monitors.peek().monitor, ticks), null));
		super.subTask(name, ticks);
	}

	public void worked(int ticks) {
		monitors.peek().monitor.worked(ticks);
		super.worked(ticks);
	}
	
	public void details(String details) {
		MonitorInfo mi = monitors.peek();
		// Details are appended to the remembered sub-task name, e.g. "Build: step"; nothing is
		// shown without one.
		if (mi.subTaskName != null) {
			mi.monitor.subTask(mi.subTaskName + (details != null ? ": " + details : ""));
		}
		super.details(details);
	}

	public void taskDone() {
		MonitorInfo mi = monitors.pop();
		mi.monitor.done();
		super.taskDone();
	}
	
	public boolean isCanceled() {
		// The empty check covers calls after taskDone has popped the caller's monitor.
		return super.isCanceled() || (!monitors.isEmpty() && monitors.peek().monitor.isCanceled());
	}

	private static final class MonitorInfo {
		final IProgressMonitor monitor;
		String subTaskName;
		
		MonitorInfo(IProgressMonitor monitor, String initialSubTaskName) {
			this.monitor = monitor;
			this.subTaskName = initialSubTaskName;
		}
	}
}
