/*
 * Documents a page as a container sheet. It only swaps in a page-specific header section and
 * leaves everything else to ContainerDocSheet.
 */
package com.cyderex.ide.core.modeldoc.sheets;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.modeldoc.IModelDocContext;
import com.cyderex.commons.mf.modeldoc.sections.HeaderSection;
import com.cyderex.ide.core.modeldoc.sections.PageHeaderSection;

public final class PageDocSheet extends ContainerDocSheet {

	public PageDocSheet(IMFElement model, String id, IModelDocContext modelDocContext) {
		super(model, id, modelDocContext);
	}
	
	@Override
	protected final HeaderSection createHeaderSection(IMFElement model) {
		return new PageHeaderSection(model, this, modelDocContext);
	}
	
}
