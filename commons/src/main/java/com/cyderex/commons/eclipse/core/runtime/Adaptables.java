package com.cyderex.commons.eclipse.core.runtime;

import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.Platform;

public final class Adaptables {

	private Adaptables() {
	}

	/**
	 * The object itself when it is of the type, else its adapter to the type (asked of the object,
	 * then of the adapter manager); null when there is none.
	 */
	public static <T> T getAdapter(Object object, Class<T> type) {
		if (object == null) {
			return null;
		}
		if (type.isInstance(object)) {
			return type.cast(object);
		}
		if (object instanceof IAdaptable) {
			T adapter = ((IAdaptable) object).getAdapter(type);
			if (adapter != null) {
				return adapter;
			}
		}
		Object adapter = Platform.getAdapterManager().getAdapter(object, type);
		return type.isInstance(adapter) ? type.cast(adapter) : null;
	}
}
