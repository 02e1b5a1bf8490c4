/*
 * Base for components projects that fixes the project type at construction and makes the type
 * accessor and the string form final. Subclasses supply the name and the other project details,
 * and every instance prints as its name.
 */
package com.cyderex.ide.components.core;

import com.google.common.base.Preconditions;

abstract class AbstractComponentsProject
	implements IComponentsProject {

	private final ComponentsProjectType type;

	////////////////////////////////////////////////////////////////////////////
	// Constructor
	////////////////////////////////////////////////////////////////////////////

	public AbstractComponentsProject(final ComponentsProjectType type) {
		super();
		// A null type fails here with NullPointerException, so getType never returns null.
		this.type = Preconditions.checkNotNull(type);
	}

	////////////////////////////////////////////////////////////////////////////
	// IComponentsProject methods
	////////////////////////////////////////////////////////////////////////////

	@Override
	public final ComponentsProjectType getType() {
		return this.type;
	}

	////////////////////////////////////////////////////////////////////////////
	// Object methods
	////////////////////////////////////////////////////////////////////////////

	@Override
	public final String toString() {
		// The string form is whatever the subclass's getName returns, so two projects with the
		// same name print alike.
		return this.getName();
	}

}
