package com.cyderex.commons.mf.ui.jobs;

import com.cyderex.commons.mf.MFPlugin;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.OperationCanceledException;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;

/**
 * Work on models that the caller waits for: {@link #go(boolean, long)} runs {@link #perform} (as a
 * job or in the calling thread) and returns when it is done, throwing what it threw.
 */
public abstract class ModelReaderJob extends Job {

	private Throwable failure;

	public ModelReaderJob(String name) {
		super(name);
	}

	public abstract void perform(IProgressMonitor monitor) throws Throwable;

	@Override
	protected final IStatus run(IProgressMonitor monitor) {
		try {
			perform(monitor);
			return Status.OK_STATUS;
		} catch (OperationCanceledException e) {
			failure = e;
			return Status.CANCEL_STATUS;
		} catch (Throwable t) {
			failure = t;
			return new Status(IStatus.ERROR, MFPlugin.PLUGIN_ID, String.valueOf(t.getMessage()), t);
		}
	}

	/**
	 * Runs the work, as a job started after {@code delay} ms when {@code fork}, else in the calling
	 * thread, and waits for it.
	 */
	public final void go(boolean fork, long delay) throws Throwable {
		failure = null;
		if (fork) {
			schedule(delay);
			join();
		} else {
			run(new org.eclipse.core.runtime.NullProgressMonitor());
		}
		if (failure != null) {
			throw failure;
		}
	}
}
