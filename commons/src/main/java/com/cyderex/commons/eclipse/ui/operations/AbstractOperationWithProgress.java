/*
 * Defaults for operations: no task name, a generic error message that adds the task name when
 * there is one, and cancellation allowed.
 */
package com.cyderex.commons.eclipse.ui.operations;

public abstract class AbstractOperationWithProgress<T> implements IOperationWithProgress<T> {

	public String getTaskName() {
		return "";
	}

	public String getErrorMessage() {
		String task = getTaskName();
		return task == null || task.isEmpty() ? "An error occurred" : "An error occurred: " + task;
	}

	public boolean isCancelable() {
		return true;
	}
}
