package com.cyderex.ide.ui.grid.std.commands;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.ide.core.WebMLElementHelper;
import com.cyderex.ide.model.IPage;
import com.cyderex.ide.model.ISubPage;

/**
 * Add a Layout Sub Page Command. It allows to user to put a new Sub-Page in the viewer of a selected cell.
 */
public final class AddLayoutSubPageCommand extends
		AbstractAddLayoutPlacebleItemCommand<IPage, ISubPage> {

	/**
	 * The page is passed on as the source.
	 */
	public AddLayoutSubPageCommand(IMFElement parent, IMFElement nextSibling, IPage page) {
		super(parent, nextSibling, page);
	}

	@Override
	ISubPage createLayoutElement(IPage source, IMFElement parent, IMFRootElement rootElement) {
		return WebMLElementHelper.createLayoutPage(source, rootElement, parent);
	}

}
