/*
 * Header for the layout view of a page: it appends " (layout)" to the base label and places a
 * single link back to the standard documentation sheet of the same element.
 */
package com.cyderex.ide.core.modeldoc.sections;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.modeldoc.IModelDocContext;
import com.cyderex.commons.mf.modeldoc.ModelDocSheet;
import com.cyderex.commons.mf.modeldoc.model.AbstractContainer;
import com.cyderex.commons.mf.modeldoc.model.Div;

public class LayoutPageHeaderSection extends WebMLHeaderSection {
	
	public LayoutPageHeaderSection(IMFElement model, ModelDocSheet ownerModelDocSheet, IModelDocContext modelDocContext) {
		super(model, ownerModelDocSheet, modelDocContext, true, true);
	}

	@Override
	protected String getModelLabel(IMFElement model) {
		return super.getModelLabel(model) + " (layout)";
	}
	
	@Override
	protected void fillHeaderSection(AbstractContainer headerSectionContainer, IMFElement model) {
		// The link points at the same model element but on STANDARD_SHEET_KIND, the reverse of the
		// layout link that PageHeaderSection adds.
		Div div = headerSectionContainer.addDiv("HeaderSection_StdJmp");
		div.addItem("Back to model documentation", model, null, true, null, null, ModelDocSheet.STANDARD_SHEET_KIND);
	}
}
