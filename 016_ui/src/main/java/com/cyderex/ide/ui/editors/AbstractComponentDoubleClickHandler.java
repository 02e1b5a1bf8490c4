/*
 * Adapts a GEF edit part double-click into a typed call. The edit part's model is cast to a plugin
 * component and passed, with the component type fixed at construction, to the subclass's
 * three-argument handleDoubleClick. That method's boolean result is returned unchanged.
 */
package com.cyderex.ide.ui.editors;

import com.google.common.base.Preconditions;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.ide.model.IPluginComponent;
import com.cyderex.ide.units.core.ITopPluginType;

import org.eclipse.gef.EditPart;

abstract class AbstractComponentDoubleClickHandler implements IComponentDoubleClickHandler {
	
	protected final ITopPluginType<?, ?, ?> fComponentType;

	public AbstractComponentDoubleClickHandler(ITopPluginType<?, ?, ?> componentType) {
		fComponentType = Preconditions.checkNotNull(componentType);
	}

	public boolean handleDoubleClick(EditPart editPart) {
		// A model that is not both an IMFElement and an IPluginComponent fails here with
		// ClassCastException.
		IMFElement model = (IMFElement) editPart.getModel();
		@SuppressWarnings("unchecked")
		IPluginComponent<?> pluginComponent = (IPluginComponent<?>) model;
		return handleDoubleClick(pluginComponent, fComponentType, editPart);
	}

    abstract boolean handleDoubleClick(IPluginComponent<?> pluginComponent, ITopPluginType<?, ?, ?> componentType,
            EditPart editPart);

}
