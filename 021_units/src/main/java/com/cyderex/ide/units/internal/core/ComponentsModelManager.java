package com.cyderex.ide.units.internal.core;

import com.cyderex.ide.components.core.ComponentsProjectType;

/**
 * Central access point for Components model management.
 */
public final class ComponentsModelManager extends AbstractPluginsModelManager {

	/**
	 * Each manager is bound to the single project type passed to the base class.
	 */
	public ComponentsModelManager(ComponentsProjectType componentsProjectType) {
		super(componentsProjectType);
	}

}
