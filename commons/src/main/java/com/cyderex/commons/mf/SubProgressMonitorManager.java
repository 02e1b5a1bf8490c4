package com.cyderex.commons.mf;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.OperationCanceledException;
import org.eclipse.core.runtime.SubMonitor;

/**
 * Splits the work of a monitor into steps and sub-monitors, failing when the user cancels.
 */
public final class SubProgressMonitorManager {

	private final SubMonitor monitor;

	public SubProgressMonitorManager(IProgressMonitor monitor, int totalWork) {
		this.monitor = SubMonitor.convert(monitor, totalWork);
	}

	public SubProgressMonitorManager(IProgressMonitor monitor, String taskName, int totalWork) {
		this.monitor = SubMonitor.convert(monitor, taskName != null ? taskName : "", totalWork);
	}

	/**
	 * For a task of {@code steps} steps sharing {@code totalWork}: the steps are the children the
	 * caller takes with {@link #newChild(int)}, so the monitor needs only the total.
	 */
	public SubProgressMonitorManager(IProgressMonitor monitor, String taskName, int totalWork, int steps) {
		this(monitor, taskName, totalWork);
	}

	/**
	 * Throws {@link OperationCanceledException} when the monitor is canceled.
	 */
	public static void checkCancelledMonitor(IProgressMonitor monitor) {
		if (monitor != null && monitor.isCanceled()) {
			throw new OperationCanceledException();
		}
	}

	public SubMonitor newChild(int work) {
		checkCancelledMonitor(monitor);
		return monitor.newChild(work);
	}

	public void worked(int work) {
		checkCancelledMonitor(monitor);
		monitor.worked(work);
	}

	public void startSubTask(String name) {
		monitor.subTask(name);
	}

	public void setTaskName(String name) {
		monitor.setTaskName(name);
	}

	public void done() {
		monitor.done();
	}

	public IProgressMonitor getMonitor() {
		return monitor;
	}
}
