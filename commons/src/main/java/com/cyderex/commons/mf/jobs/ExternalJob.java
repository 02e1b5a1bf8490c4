package com.cyderex.commons.mf.jobs;

import java.io.IOException;
import java.net.ServerSocket;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;

/**
 * A job whose work may run in an external process (e.g. Ant) that reports back on a local port:
 * the job gets a free port of this machine.
 */
public abstract class ExternalJob extends Job {

	protected ExternalJob(String name) {
		super(name);
	}

	@Override
	protected final IStatus run(IProgressMonitor monitor) {
		int port;
		try {
			port = findFreePort();
		} catch (IOException e) {
			return new Status(IStatus.ERROR, "com.cyderex.commons.mf", "No free local port", e);
		}
		return runExternal(monitor, port);
	}

	private static int findFreePort() throws IOException {
		ServerSocket socket = new ServerSocket(0);
		try {
			return socket.getLocalPort();
		} finally {
			socket.close();
		}
	}

	protected abstract IStatus runExternal(IProgressMonitor monitor, int port);
}
