/*
 * Declares the project nature identified by ID and returns an empty set of builder ids for it.
 */
package com.cyderex.ide.core;

import com.cyderex.commons.eclipse.core.resources.AbstractProjectNature;

import java.util.Collections;

public final class DomainModelNature extends AbstractProjectNature {
	public static final String ID = "com.cyderex.ide.DataModelNature";

	@Override
	protected Iterable<String> getBuilderIds() {
		return Collections.emptySet();
	}
}
