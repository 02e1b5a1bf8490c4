/*
 * Documents a web view as a navigation sheet. It keeps AbstractNavigationDocSheet's child
 * collection and sections and only supplies the generic WebML property section.
 */
package com.cyderex.ide.core.modeldoc.sheets;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.modeldoc.IModelDocContext;
import com.cyderex.commons.mf.modeldoc.sections.PropertySection;
import com.cyderex.ide.core.modeldoc.sections.WebMLPropertySection;

public final class WebViewDocSheet extends AbstractNavigationDocSheet {

	public WebViewDocSheet(IMFElement model, String id, IModelDocContext modelDocContext) {
		super(model, id, modelDocContext);
	}

	@Override
	protected PropertySection createPropertySection(IMFElement model) {
		return new WebMLPropertySection(model, this, modelDocContext);
	}

}
