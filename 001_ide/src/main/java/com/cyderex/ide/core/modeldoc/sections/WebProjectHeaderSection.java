/*
 * Header section for the web project sheet. It adds the web model's comments before the inherited
 * header content. In the appendix form, it writes a "Model" div with the title, text and image of
 * the root element, followed by the appendix references.
 */
package com.cyderex.ide.core.modeldoc.sections;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.modeldoc.IModelDocContext;
import com.cyderex.commons.mf.modeldoc.ModelDoc;
import com.cyderex.commons.mf.modeldoc.ModelDocSheet;
import com.cyderex.commons.mf.modeldoc.model.AbstractContainer;
import com.cyderex.commons.mf.modeldoc.model.Item;
import com.cyderex.ide.core.modeldoc.WebMLDocAppendixPage;
import com.cyderex.ide.model.IWebModel;
import com.cyderex.ide.model.IWebProject;

import java.util.List;

public final class WebProjectHeaderSection extends WebMLHeaderSection {

	public WebProjectHeaderSection(IMFElement model, ModelDocSheet ownerModelDocSheet, IModelDocContext modelDocContext) {
		// Both the id flag and the enable flag are fixed to false for this header.
		super(model, ownerModelDocSheet, modelDocContext, false, false);
	}
	
	protected void fillHeaderSection(AbstractContainer headerSectionContainer, IMFElement model) {
		IWebModel webModel = (model instanceof IWebProject)? ((IWebProject)model).getWebModel(): null;
		// Only a web project yields a web model, so any other model gives null comments and
		// nothing is added.
		List<Item.ItemCommentData> comments = webModel != null? ModelDoc.getComment(webModel, modelDocContext.getCommentDataTypes()): null;
		if (comments != null && !comments.isEmpty()){
			headerSectionContainer.addComment(comments);
		}
		super.fillHeaderSection(headerSectionContainer, model);
	}
	
	protected void fillHeaderSectionWithAppendix(AbstractContainer headerSectionContainer, IMFElement model) {
		// The root element supplies the text and the image, whatever element is passed in.
		IMFElement webProjectModel = model.getRootElement();
		headerSectionContainer.addDiv("Model")
			.addItem(	modelDocContext.getTitle(), 
					null,
					modelDocContext.getText(webProjectModel),
					true,
					modelDocContext.getImagePath(webProjectModel),
					null);
		
		WebMLDocAppendixPage.appendAppendixRefs(headerSectionContainer, modelDocContext, null);
	}
}
