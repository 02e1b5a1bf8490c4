package com.cyderex.model.query.cache;

/**
 * Thrown when a cached value cannot be computed; the cause is the initializer's failure.
 */
public class CacheInitializationException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public CacheInitializationException(Throwable cause) {
		super(cause.getMessage(), cause);
	}
}
