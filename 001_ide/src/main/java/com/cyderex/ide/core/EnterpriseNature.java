/*
 * Declares the project nature identified by ID, whose getBuilderIds returns exactly one builder
 * id, the enterprise project builder.
 */
package com.cyderex.ide.core;

import com.cyderex.commons.eclipse.core.resources.AbstractProjectNature;

import java.util.Collections;

public final class EnterpriseNature extends AbstractProjectNature {
	public static final String ID = "com.cyderex.ide.EnterpriseNature";

	@Override
	protected Iterable<String> getBuilderIds() {
		return Collections.singleton("com.cyderex.ide.core.enterpriseprojectbuilder");
	}
}
