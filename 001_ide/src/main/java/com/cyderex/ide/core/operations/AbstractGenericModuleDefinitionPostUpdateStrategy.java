/*
 * Post-update base for generic module definitions. Each call creates a fresh RedoUndoOperations,
 * lets the subclass fill it, and returns it.
 */
package com.cyderex.ide.core.operations;

import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.commons.mf.operations.RedoUndoOperations;
import com.cyderex.ide.model.IGenericModuleDefinition;

abstract class AbstractGenericModuleDefinitionPostUpdateStrategy<T extends IGenericModuleDefinition<?>>
		extends AbstractWebModelElementPostUpdateStrategy<T> {

	/**
	 * Final so every subclass receives an empty operations object and cannot replace how it is
	 * created.
	 */
	@Override
	final RedoUndoOperations postUpdate(T element, IMFRootElement rootElement) {
		RedoUndoOperations operations = new RedoUndoOperations();
		doPostUpdate(element, rootElement, operations);
		return operations;

	}

	abstract void doPostUpdate(T element, IMFRootElement rootElement,
			RedoUndoOperations operations);
}
