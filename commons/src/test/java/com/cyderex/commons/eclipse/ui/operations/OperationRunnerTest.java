/*
 * Checks the three ways a run through OperationRunner can end, read back through OperationResult.
 * The operation() factory makes an operation that returns "result", wraps a given failure in an
 * InvocationTargetException, or rethrows an InterruptedException. CONTEXT runs it at once, so each
 * result can be asserted right after its run.
 */
package com.cyderex.commons.eclipse.ui.operations;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.jface.operation.IRunnableContext;
import org.junit.Test;

/** How a run's end is reported: store operations and wizards read isOk, isFailed and getException. */
public class OperationRunnerTest {

	/**
	 * Ignores the fork and cancelable flags and calls the runnable synchronously on the calling
	 * thread, so the run has ended before the runner returns its result.
	 */
	private static final IRunnableContext CONTEXT = (fork, cancelable, runnable) -> runnable.run(new NullProgressMonitor());

	private static IOperationWithProgress<String> operation(final Exception failure) {
		return new AbstractOperationWithProgress<String>() {
			public void run(IProgressMonitor monitor) throws InvocationTargetException, InterruptedException {
				// An InterruptedException leaves unwrapped and is reported as a cancellation; a
				// null failure means success.
				if (failure instanceof InterruptedException) {
					throw (InterruptedException) failure;
				}
				if (failure != null) {
					throw new InvocationTargetException(failure);
				}
			}

			public String get() {
				return "result";
			}
		};
	}

	@Test
	public void reportsResultFailureAndCancellation() {
		OperationResult<String> ok = OperationRunner.runWithContext(operation(null), CONTEXT);
		assertTrue(ok.isOk());
		assertEquals("result", ok.get());

		IOException cause = new IOException("unreachable");
		OperationResult<String> failed = OperationRunner.withContext(CONTEXT).suppressErrorDialog().run(operation(cause));
		// The result exposes the IOException itself, not its InvocationTargetException wrapper,
		// and get() yields null rather than the operation's value.
		assertTrue(failed.isFailed());
		assertSame(cause, failed.getException());
		assertNull(failed.get());

		OperationResult<String> canceled = OperationRunner.runWithContext(operation(new InterruptedException()), CONTEXT);
		assertTrue(canceled.isCanceled());
	}
}
