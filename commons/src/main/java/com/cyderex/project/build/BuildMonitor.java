package com.cyderex.project.build;

import java.util.ArrayDeque;
import java.util.Deque;

/**
 * Follows a build: nested tasks (each {@link #subTask} ends with a {@link #taskDone}), work,
 * details and log messages. Subclasses show them; this class keeps the task stack and the
 * cancellation state.
 */
public abstract class BuildMonitor {

	public enum Priority {
		ERROR(0), WARNING(1), INFO(2), DEBUG(3);

		/** The message severity the host uses (0 error, 1 warning, 2 information). */
		public final int level;

		private Priority(int level) {
			this.level = level;
		}
	}

	private final Deque<String> tasks = new ArrayDeque<String>();
	private volatile boolean canceled;
	private int worked;

	public abstract void doLog(String message, Priority priority);

	public abstract void doLog(String message, Throwable exception);

	public void log(String message, Priority priority) {
		doLog(message, priority);
	}

	public void log(String message, Throwable exception) {
		doLog(message, exception);
	}

	public void beginWork(String name, int ticks) {
		tasks.push(name);
	}

	public void subTask(String name, int ticks) {
		tasks.push(name);
	}

	public void worked(int ticks) {
		worked += ticks;
	}

	public void details(String details) {
	}

	public void taskDone() {
		tasks.poll();
	}

	/** The name of the innermost running task, or null. */
	public String getCurrentTask() {
		return tasks.peek();
	}

	public int getWorked() {
		return worked;
	}

	public void cancel() {
		canceled = true;
	}

	public boolean isCanceled() {
		return canceled;
	}
}
