package com.cyderex.commons.eclipse.core.runtime;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.SubProgressMonitor;

public final class ProgressMonitors {

	private ProgressMonitors() {
	}

	/** A monitor that reports to no one. */
	public static IProgressMonitor emptyMonitor() {
		return new NullProgressMonitor();
	}

	/** The monitor, or an empty one for null. */
	public static IProgressMonitor monitorFor(IProgressMonitor monitor) {
		return monitor == null ? emptyMonitor() : monitor;
	}

	/** A monitor for a part of the parent's work, worth ticks of it; the parent may be null. */
	@SuppressWarnings("deprecation")
	public static IProgressMonitor subMonitorFor(IProgressMonitor monitor, int ticks) {
		if (monitor == null || monitor instanceof NullProgressMonitor) {
			return emptyMonitor();
		}
		return new SubProgressMonitor(monitor, ticks);
	}
}
