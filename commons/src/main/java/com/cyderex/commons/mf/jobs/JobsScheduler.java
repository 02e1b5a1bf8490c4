package com.cyderex.commons.mf.jobs;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.IJobChangeEvent;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.core.runtime.jobs.JobChangeAdapter;

import com.cyderex.commons.eclipse.core.runtime.Statuses;

/**
 * Runs groups of jobs, one after the other or all at once; a failed or canceled job stops the
 * following ones. Each group's finalizer then gets the group's status, and {@link #onFinish} the
 * status of the whole.
 */
public class JobsScheduler {

	/** Called when a group of jobs ends. */
	public interface Finalizer {
		void doFinalize(IStatus status);
	}

	private static final class Group {
		final List<Job> jobs;
		final Finalizer finalizer;

		Group(List<Job> jobs, Finalizer finalizer) {
			this.jobs = jobs;
			this.finalizer = finalizer;
		}
	}

	private final List<Group> groups = new ArrayList<Group>();
	private final CountDownLatch finished = new CountDownLatch(1);
	private volatile IStatus status = Status.OK_STATUS;

	public void addJobs(List<? extends Job> jobs, Finalizer finalizer) {
		groups.add(new Group(new ArrayList<Job>(jobs), finalizer));
	}

	/**
	 * Starts the jobs in the background.
	 *
	 * @param parallel whether the jobs of a group run at the same time.
	 */
	public void schedule(final boolean parallel) {
		Thread thread = new Thread("JobsScheduler") {
			@Override
			public void run() {
				IStatus result = Status.OK_STATUS;
				try {
					for (Group group : groups) {
						IStatus groupStatus = result.isOK() ? runGroup(group.jobs, parallel) : Status.CANCEL_STATUS;
						if (group.finalizer != null) {
							try {
								group.finalizer.doFinalize(groupStatus);
							} catch (RuntimeException e) {
								// waitForFinish must not report success
								status = Statuses.getErrorStatus(e, "A group of jobs could not be finalized", null);
								throw e;
							}
						}
						if (!groupStatus.isOK() && result.isOK()) {
							result = groupStatus;
						}
					}
					status = result;
					onFinish(result);
				} finally {
					finished.countDown();
				}
			}
		};
		thread.setDaemon(true);
		thread.start();
	}

	static IStatus runGroup(List<Job> jobs, boolean parallel) {
		if (!parallel) {
			for (Job job : jobs) {
				IStatus result = runAndWait(job);
				if (!result.isOK()) {
					return result;
				}
			}
			return Status.OK_STATUS;
		}
		final CountDownLatch done = new CountDownLatch(jobs.size());
		final IStatus[] first = { Status.OK_STATUS };
		final AtomicInteger index = new AtomicInteger();
		for (Job job : jobs) {
			job.addJobChangeListener(new JobChangeAdapter() {
				@Override
				public void done(IJobChangeEvent event) {
					event.getJob().removeJobChangeListener(this);
					synchronized (first) {
						if (first[0].isOK() && event.getResult() != null && !event.getResult().isOK()) {
							first[0] = event.getResult();
						}
					}
					index.incrementAndGet();
					done.countDown();
				}
			});
			job.schedule();
		}
		try {
			done.await();
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			return Status.CANCEL_STATUS;
		}
		return first[0];
	}

	static IStatus runAndWait(Job job) {
		job.schedule();
		try {
			job.join();
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			job.cancel();
			return Status.CANCEL_STATUS;
		}
		IStatus result = job.getResult();
		return result != null ? result : Status.OK_STATUS;
	}

	/** Called once all groups ended, with the first status that was not OK (OK if none). */
	protected void onFinish(IStatus status) {
	}

	/** Waits until all groups ended, and returns the status given to {@link #onFinish}. */
	public IStatus waitForFinish() throws InterruptedException {
		finished.await();
		return status;
	}
}
