package com.cyderex.ide.core.operations;

import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.commons.mf.operations.RedoUndoOperations;
import com.cyderex.ide.model.IPortDefinition;

/**
 * Port definitions need only the fixes common to every web model element.
 */
public final class PortDefinitionPostUpdateStrategy extends AbstractWebModelElementPostUpdateStrategy<IPortDefinition<?>> {

	@Override
	RedoUndoOperations postUpdate(IPortDefinition<?> element, IMFRootElement rootElement) {
		return null;
	}
}
