package com.cyderex.ide.units.core;

import com.cyderex.commons.eclipse.core.resources.AbstractProjectNature;

import java.util.Collections;

/**
 * <p>
 * The class <code>UnitsNature</code> represents the nature associated to all Unit projects.
 * </p>
 */
public final class UnitsNature extends AbstractProjectNature {
	/**
	 * Declares the units builder as the only builder id for Unit projects.
	 */
	@Override
	protected Iterable<String> getBuilderIds() {
		return Collections.singleton("com.cyderex.ide.units.unitsbuilder");
	}
}
