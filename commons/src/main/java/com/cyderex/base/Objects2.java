package com.cyderex.base;

/** The older name of {@link com.cyderex.commons.base.Objects2}. */
public final class Objects2 {

	private Objects2() {
	}

	public static <T> T as(Object object, Class<T> type) {
		return com.cyderex.commons.base.Objects2.as(object, type);
	}
}
