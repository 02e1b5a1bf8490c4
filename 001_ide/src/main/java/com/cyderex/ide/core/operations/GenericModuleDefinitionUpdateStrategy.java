/*
 * Package-private abstract base that narrows the element type to generic module definitions and
 * adds no behaviour.
 */
package com.cyderex.ide.core.operations;

import com.cyderex.ide.model.IGenericModuleDefinition;

abstract class GenericModuleDefinitionUpdateStrategy<T extends IGenericModuleDefinition<?>>
		extends AbstractInteractionElementUpdateStrategy<T> {
}
