/*
 * Header for a page's standard documentation: it adds a link to the layout documentation sheet of
 * the same element, unless the global flag disabling page layout generation is set.
 */
package com.cyderex.ide.core.modeldoc.sections;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.modeldoc.IModelDocContext;
import com.cyderex.commons.mf.modeldoc.ModelDocSheet;
import com.cyderex.commons.mf.modeldoc.model.AbstractContainer;
import com.cyderex.commons.mf.modeldoc.model.Div;
import com.cyderex.ide.core.modeldoc.sheets.LayoutDocSheet;

public class PageHeaderSection extends WebMLHeaderSection {
	
	public PageHeaderSection(IMFElement model, ModelDocSheet ownerModelDocSheet, IModelDocContext modelDocContext) {
		super(model, ownerModelDocSheet, modelDocContext, true, true);
	}
	
	@Override
	protected void fillHeaderSection(AbstractContainer headerSectionContainer, IMFElement model) {
		// With the flag on, the header container is returned without any jump link.
		if (ModelDocSheet.DISABLE_PAGE_LAYOUT_GENERATION) {
			return;
		}
		Div div = headerSectionContainer.addDiv("HeaderSection_LyJmp");
		div.addItem("Go to layout documentation", model, null, true, null, null, LayoutDocSheet.SHEET_KIND);
	}
}
