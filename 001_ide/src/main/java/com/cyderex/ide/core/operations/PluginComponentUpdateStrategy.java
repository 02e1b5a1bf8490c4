/*
 * Empty generic base that narrows AbstractInteractionElementUpdateStrategy to plugin component
 * types.
 */
package com.cyderex.ide.core.operations;

import com.cyderex.ide.model.IPluginComponent;

abstract class PluginComponentUpdateStrategy<E extends IPluginComponent<?>> 
		extends AbstractInteractionElementUpdateStrategy<E> {

}
