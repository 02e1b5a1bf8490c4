package com.cyderex.commons.eclipse.ui.operations;

/** How a run ended: done (with the operation's result), failed (with the exception) or canceled. */
public final class OperationResult<T> {

	public enum State {
		OK, FAILED, CANCELED
	}

	private final State state;
	private final T value;
	private final Throwable exception;

	private OperationResult(State state, T value, Throwable exception) {
		this.state = state;
		this.value = value;
		this.exception = exception;
	}

	public static <T> OperationResult<T> ok(T value) {
		return new OperationResult<T>(State.OK, value, null);
	}

	public static <T> OperationResult<T> failed(Throwable exception) {
		return new OperationResult<T>(State.FAILED, null, exception);
	}

	public static <T> OperationResult<T> canceled() {
		return new OperationResult<T>(State.CANCELED, null, null);
	}

	public State getState() {
		return state;
	}

	public boolean isOk() {
		return state == State.OK;
	}

	public boolean isFailed() {
		return state == State.FAILED;
	}

	public boolean isCanceled() {
		return state == State.CANCELED;
	}

	/** The operation's result; null unless the run was OK. */
	public T get() {
		return value;
	}

	/** The failure (unwrapped from InvocationTargetException); null unless it failed. */
	public Throwable getException() {
		return exception;
	}
}
