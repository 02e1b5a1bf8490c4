package com.cyderex.commons.mf.ui.actions;

import java.lang.reflect.InvocationTargetException;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.ui.actions.WorkspaceModifyOperation;

/**
 * Runs some workspace changes as one workspace operation (resource change events are batched until it ends), on
 * the calling thread; failures go to {@link #handleException}.
 */
public abstract class WorkspaceModifyOperationExecutor {

	private final org.eclipse.jface.operation.IRunnableContext runnableContext;

	public WorkspaceModifyOperationExecutor() {
		this(null);
	}

	/** With a context (e.g. a wizard's container), {@link #execute()} runs in it, showing its progress. */
	public WorkspaceModifyOperationExecutor(org.eclipse.jface.operation.IRunnableContext runnableContext) {
		this.runnableContext = runnableContext;
	}

	protected abstract void execute(IProgressMonitor monitor) throws Throwable;

	/** Rethrows the failure unchecked by default. */
	protected void handleException(Throwable t) {
		throw t instanceof RuntimeException ? (RuntimeException) t : new RuntimeException(t);
	}

	public void execute() {
		execute(null, true);
	}

	/**
	 * @param monitor null: in the runnable context if there is one, else without progress
	 * @param handle whether failures go to handleException (else they are lost)
	 */
	public void execute(IProgressMonitor monitor, boolean handle) {
		final Throwable[] failure = new Throwable[1];
		WorkspaceModifyOperation operation = new WorkspaceModifyOperation() {
			@Override
			protected void execute(IProgressMonitor m) throws CoreException, InvocationTargetException,
					InterruptedException {
				try {
					WorkspaceModifyOperationExecutor.this.execute(m);
				} catch (Throwable t) {
					failure[0] = t;
				}
			}
		};
		try {
			if (runnableContext != null && monitor == null) {
				runnableContext.run(false, true, operation);
			} else {
				operation.run(monitor != null ? monitor : new NullProgressMonitor());
			}
		} catch (InvocationTargetException e) {
			failure[0] = e.getCause() != null ? e.getCause() : e;
		} catch (InterruptedException e) {
			failure[0] = e;
		}
		if (failure[0] != null && handle) {
			handleException(failure[0]);
		}
	}
}
