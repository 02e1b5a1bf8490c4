package com.cyderex.ide.ui.grid.std.commands;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.ide.components.core.ComponentsProjectType;
import com.cyderex.ide.core.WebMLElementHelper;
import com.cyderex.ide.model.ILayoutComponent;
import com.cyderex.ide.model.IViewComponent;

/**
 * Add a Layout Component Command. It allows to user to put a new component in the viewer of a selected cell for a selected page.
 */
public final class AddLayoutComponentCommand extends
		AbstractAddLayoutPlacebleItemCommand<IViewComponent, ILayoutComponent> {

	/**
	 * Handed to the helper that builds the layout component from the view component.
	 */
	private final ComponentsProjectType componentsProjectType;

	public AddLayoutComponentCommand(IMFElement parent, IMFElement nextSibling, IViewComponent viewComponent, ComponentsProjectType componentsProjectType) {
		super(parent, nextSibling, viewComponent);
		this.componentsProjectType = componentsProjectType;

	}
	
	@Override
	ILayoutComponent createLayoutElement(IViewComponent source, IMFElement parent, IMFRootElement rootElement) {
		return WebMLElementHelper.createLayoutComponent(source, rootElement, componentsProjectType);
	}

}
