package com.cyderex.commons.mf.jobs;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;

/**
 * A thread running jobs one after the other (holding {@link #LOCK} meanwhile, so that only one
 * such chain runs at a time); with cancel-on-error, a failed job cancels the following ones.
 */
public class JobsSchedulerThread extends Thread {

	/** Held while a chain of jobs runs. */
	public static final Object LOCK = new Object();

	/** Called when the chain ends. */
	public interface Finalizer {
		void doFinalize(IStatus status);
	}

	private final List<Job> jobs;
	private boolean cancelOnError;
	private Finalizer finalizer;
	private volatile boolean canceledJobs;

	public JobsSchedulerThread(List<? extends Job> jobs) {
		super("JobsSchedulerThread");
		this.jobs = new ArrayList<Job>(jobs);
		setDaemon(true);
	}

	public void setCancelOnError(boolean cancelOnError) {
		this.cancelOnError = cancelOnError;
	}

	public void setFinalizer(Finalizer finalizer) {
		this.finalizer = finalizer;
	}

	/** Whether a job failed or was canceled (and the following ones were not run). */
	public boolean hasCanceledJobs() {
		return canceledJobs;
	}

	@Override
	public void run() {
		IStatus result = Status.OK_STATUS;
		synchronized (LOCK) {
			for (Job job : jobs) {
				IStatus status = JobsScheduler.runAndWait(job);
				if (!status.isOK()) {
					if (result.isOK()) {
						result = status;
					}
					if (status.getSeverity() == IStatus.CANCEL || (cancelOnError && status.getSeverity() == IStatus.ERROR)) {
						canceledJobs = true;
						break;
					}
				}
			}
		}
		if (finalizer != null) {
			finalizer.doFinalize(result);
		}
	}
}
