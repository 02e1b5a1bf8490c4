/*
 * Adds a module package; all behavior comes from the module-package-child base, given the package
 * type and model id.
 */
package com.cyderex.ide.ui.commands;

import com.cyderex.ide.model.IModulePackage;

public final class AddModulePackageCommand
		extends AbstractAddModulePackageChildCommand<IModulePackage> {

	public AddModulePackageCommand(String modelId) {
		super(IModulePackage.class, modelId);
	}
}
