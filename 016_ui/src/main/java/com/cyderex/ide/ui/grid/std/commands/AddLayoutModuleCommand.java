package com.cyderex.ide.ui.grid.std.commands;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.ide.core.WebMLElementHelper;
import com.cyderex.ide.model.ILayoutModule;
import com.cyderex.ide.model.IModule;

/**
 * Add a Layout Module Command. It allows to user to put a new module in the viewer of a selected cell for a selected page.
 */
public final class AddLayoutModuleCommand extends
		AbstractAddLayoutPlacebleItemCommand<IModule, ILayoutModule> {

	/**
	 * The module is passed on as the source.
	 */
	public AddLayoutModuleCommand(IMFElement parent, IMFElement nextSibling, IModule viewComponent) {
		super(parent, nextSibling, viewComponent);
	}

	@Override
	ILayoutModule createLayoutElement(IModule source, IMFElement parent, IMFRootElement rootElement) {
		return WebMLElementHelper.createLayoutModule(source, rootElement);
	}
	
}
