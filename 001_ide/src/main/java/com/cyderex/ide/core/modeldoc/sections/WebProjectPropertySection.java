/*
 * Property section for the web project sheet. It shows the web model's properties together with
 * the project's own, and substitutes the web model for a project child.
 */
package com.cyderex.ide.core.modeldoc.sections;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.modeldoc.IModelDocContext;
import com.cyderex.commons.mf.modeldoc.IModelDocProperty;
import com.cyderex.commons.mf.modeldoc.ModelDocAttributeType;
import com.cyderex.commons.mf.modeldoc.ModelDocSheet;
import com.cyderex.ide.model.IWebModel;
import com.cyderex.ide.model.IWebProject;

import java.util.ArrayList;
import java.util.List;

public final class WebProjectPropertySection extends WebMLPropertySection {

	public WebProjectPropertySection(IMFElement model, ModelDocSheet ownerModelDocSheet, IModelDocContext modelDocContext) {
		super(model, ownerModelDocSheet, modelDocContext);
	}
	
	protected List<IModelDocProperty> createModelDocPropertyList(IMFElement element, IMFElement mainModel, ModelDocAttributeType docAttributeType) {
		List<IModelDocProperty> list = new ArrayList<IModelDocProperty>(super.createModelDocPropertyList(element, mainModel, docAttributeType));
		if (element instanceof IWebProject) {
			IWebModel webModel = ((IWebProject) element).getWebModel();
			// The web model's properties, for the same attribute type, are appended after the
			// project's own.
			List<IModelDocProperty> webModelList = new ArrayList<IModelDocProperty>(super.createModelDocPropertyList(webModel, mainModel, docAttributeType));
			list.addAll(webModelList);
		}
		return list;
	}
	
	protected final Object getSubstituteElement(Object child) {
		if (child instanceof IWebProject) {
			return ((IWebProject) child).getWebModel();
		}
		// Any child that is not a web project gets null.
		return null;
	}
}
