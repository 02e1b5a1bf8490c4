package com.cyderex.commons.mf.modeldoc.sections;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.modeldoc.IModelDocContext;
import com.cyderex.commons.mf.modeldoc.ModelDoc;
import com.cyderex.commons.mf.modeldoc.ModelDocSheet;
import com.cyderex.commons.mf.modeldoc.model.AbstractAppendixPage;
import com.cyderex.commons.mf.modeldoc.model.AbstractContainer;

/**
 * The head of a sheet: the element's name and type, the path of its ancestors, its id and
 * comments; the project's sheet also lists the appendix pages.
 */
public abstract class HeaderSection extends AbstractSection {

	protected final boolean enableId;
	protected final boolean enable;

	/**
	 * @param enableId whether the element's id is shown
	 * @param enable whether the path of the element's ancestors is shown
	 */
	protected HeaderSection(IMFElement model, ModelDocSheet ownerModelDocSheet, IModelDocContext modelDocContext, boolean enableId,
			boolean enable) {
		super("HeaderSection", model, ownerModelDocSheet, modelDocContext);
		this.enableId = enableId;
		this.enable = enable;
	}

	@Override
	public void fillSection() {
		addDiv("HeaderSection_Title").addItem(getModelLabel(mainModel), null, modelDocContext.getText(mainModel.getPublicType()), true,
				modelDocContext.getImagePath(mainModel), null);
		if (enable && mainModel.getParentElement() != null) {
			addDiv("HeaderSection_Path").addPathElements(mainModel.getParentElement(), true);
		}
		if (enableId) {
			addDiv("HeaderSection_Id").addLabel(mainModel.valueOf("@id"));
		}
		addComment(ModelDoc.getComment(mainModel, modelDocContext.getCommentDataTypes()));
		fillHeaderSection(this, mainModel);
		if (mainModel == modelDocContext.getProjectRootElement()) {
			fillHeaderSectionWithAppendix(this, mainModel);
		}
	}

	/** The title of the sheet. */
	protected String getModelLabel(IMFElement model) {
		return modelDocContext.getText(model);
	}

	/** Adds what a kind of sheet shows in its head after the standard entries. */
	protected void fillHeaderSection(AbstractContainer headerSectionContainer, IMFElement model) {
	}

	/** Adds the links to the appendix pages (on the project's sheet). */
	protected void fillHeaderSectionWithAppendix(AbstractContainer headerSectionContainer, IMFElement model) {
		AbstractAppendixPage.appendAppendixRefs(headerSectionContainer, modelDocContext, null);
	}
}
