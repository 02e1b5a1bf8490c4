package com.cyderex.commons.base;

public final class Objects2 {

	private Objects2() {
	}

	/** The object cast to the type, or null when it is not an instance of it. */
	public static <T> T as(Object object, Class<T> type) {
		return type.isInstance(object) ? type.cast(object) : null;
	}
}
