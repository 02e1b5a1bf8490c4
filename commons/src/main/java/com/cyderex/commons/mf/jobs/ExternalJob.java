package com.cyderex.commons.mf.jobs;

import java.io.IOException;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;

import com.cyderex.commons.net.EventSocketServer;

/**
 * A job whose work may run in an external process (e.g. Ant) that reports back on a local port:
 * while the job runs, the events sent to that port are shown as sub-tasks of the main monitor.
 */
public abstract class ExternalJob extends Job {

	private volatile IProgressMonitor mainMonitor;

	protected ExternalJob(String name) {
		super(name);
	}

	@Override
	public final IStatus run(IProgressMonitor monitor) {
		EventSocketServer events = new EventSocketServer() {
			public void debugMessage(String message) {
				report(message);
			}

			public void infoMessage(String message) {
				report(message);
			}

			public void warningMessage(String message) {
				report(message);
			}

			public void errorMessage(String message) {
				report(message);
			}
		};
		try {
			events.start();
		} catch (IOException e) {
			return new Status(IStatus.ERROR, "com.cyderex.commons.mf", "No free local port", e);
		}
		try {
			return runExternal(monitor, events.getPort());
		} finally {
			events.stopServerSocket();
			IProgressMonitor main = mainMonitor;
			mainMonitor = null;
			if (main != null) {
				main.done();
			}
		}
	}

	/** Sets the monitor that the external process's events go to from now on. */
	protected void initMainMonitor(IProgressMonitor monitor) {
		monitor.beginTask(getName(), IProgressMonitor.UNKNOWN);
		mainMonitor = monitor;
	}

	private void report(String message) {
		IProgressMonitor main = mainMonitor;
		if (main != null && message.length() > 0) {
			main.subTask(message);
			main.worked(1);
		}
	}

	protected abstract IStatus runExternal(IProgressMonitor monitor, int port);
}
