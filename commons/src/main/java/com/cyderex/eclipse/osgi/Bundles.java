/*
 * Delegates getDeclaringBundle unchanged to the commons Bundles class; the private constructor
 * prevents instances.
 */
package com.cyderex.eclipse.osgi;

import org.osgi.framework.Bundle;

/**
 * The older name of {@link com.cyderex.commons.eclipse.osgi.Bundles}.
 */
public final class Bundles {

	private Bundles() {
	}

	public static Bundle getDeclaringBundle(Class<?> type) {
		return com.cyderex.commons.eclipse.osgi.Bundles.getDeclaringBundle(type);
	}
}
