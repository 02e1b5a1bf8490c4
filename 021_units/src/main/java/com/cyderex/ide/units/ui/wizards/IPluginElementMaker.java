/*
 * Base contract for component and event makers, each bound to its own wizard context type.
 */
package com.cyderex.ide.units.ui.wizards;

import com.cyderex.ide.components.core.ComponentsProjectType;

import java.util.Collection;

import org.eclipse.core.resources.IFile;

interface IPluginElementMaker<CTX extends PluginElementWizardContext<?>> {

	/**
	 * The getMaker method of both wizards compares this against the requested type and rejects a
	 * mismatch.
	 */
	ComponentsProjectType getComponentsProjectType();

	Collection<IFile> getFilesToOpen(CTX wizardContext);

}
