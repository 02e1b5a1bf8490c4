/*
 * Post-update hook for hybrid module definitions that does nothing, so no follow-up changes are
 * added to the redo/undo operations for them.
 */
package com.cyderex.ide.core.operations;

import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.commons.mf.operations.RedoUndoOperations;
import com.cyderex.ide.model.IHybridModuleDefinition;

public final class HybridModuleDefinitionPostUpdateStrategy extends AbstractGenericModuleDefinitionPostUpdateStrategy<IHybridModuleDefinition> {

	@Override
	void doPostUpdate(IHybridModuleDefinition element,
			IMFRootElement rootElement, RedoUndoOperations redoUndoOperations) {		
	}
	
}
