/*
 * Contributes no follow-up operations when a module definition container has been updated:
 * postUpdate always returns null.
 */
package com.cyderex.ide.core.operations;

import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.commons.mf.operations.RedoUndoOperations;
import com.cyderex.ide.model.IModuleDefinitionContainer;

public final class ModuleDefinitionContainerPostUpdateStrategy extends
		AbstractWebModelElementPostUpdateStrategy<IModuleDefinitionContainer> {

	@Override
	RedoUndoOperations postUpdate(IModuleDefinitionContainer elem,
			IMFRootElement rootElement) {
		return null;
	}

}
