/*
 * Header section for web model sheets. The constructor passes the id and enable flags straight
 * through to the inherited header. Reference checks go to the web sheet's static test, and item,
 * div, path and card creation go to the shared web container helpers. The section's DOM element
 * comes from the common container helper.
 */
package com.cyderex.ide.core.modeldoc.sections;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.modeldoc.DocSheetKind;
import com.cyderex.commons.mf.modeldoc.IModelDocContext;
import com.cyderex.commons.mf.modeldoc.ModelDocSheet;
import com.cyderex.commons.mf.modeldoc.model.Card;
import com.cyderex.commons.mf.modeldoc.model.Div;
import com.cyderex.commons.mf.modeldoc.model.Item;
import com.cyderex.commons.mf.modeldoc.model.MFContainerUtils;
import com.cyderex.commons.mf.modeldoc.sections.DefaultHeaderSection;
import com.cyderex.ide.core.modeldoc.model.WebMLContainerUtils;
import com.cyderex.ide.core.modeldoc.sheets.AbstractWebMLDocSheet;

import java.util.List;
import java.util.Set;

import org.dom4j.Element;

public class WebMLHeaderSection extends DefaultHeaderSection {

	/**
	 * enableId and enable are only forwarded here, so the inherited header decides what they
	 * control.
	 */
	public WebMLHeaderSection(IMFElement model, ModelDocSheet ownerModelDocSheet, IModelDocContext modelDocContext, boolean enableId, boolean enable) {
		super(model, ownerModelDocSheet, modelDocContext, enableId, enable);
	}

	/**
	 * Always passes null as the second argument of the web sheet's check.
	 */
	protected final boolean canHaveReference(IMFElement node) {
		return AbstractWebMLDocSheet.canHaveReference(node, null);
	}

	protected final Item createItem(	String label,
										IMFElement elementToRef,
										String tag,
										boolean isElementName,
										String img,
										List<Item.ItemCommentData> comments,
										DocSheetKind sheetKind,
										IModelDocContext modelDocContext) {
		// Forwards every argument unchanged to the shared web helper.
		return WebMLContainerUtils.createItem(label, elementToRef, tag, isElementName, img, comments, sheetKind, modelDocContext);
	}

	protected final Div addDiv(String className, boolean addAnyway) {
		return WebMLContainerUtils.doAddDiv(className, addAnyway, this);
	}

	protected final void addPathElements(IMFElement element, Set<IMFElement> containerModels, Set<IMFElement> endingModelSet, boolean alwaysEnableHRef) {
		WebMLContainerUtils.doAddPathElements(element, containerModels, endingModelSet, alwaysEnableHRef,this);
	}

	protected final Card createCard(String name, String className) {
		return WebMLContainerUtils.createCard(name, className, this);
	}

	public final Element createElement() {
		// Builds this section's DOM element through the common container helper, passing this
		// section.
		return MFContainerUtils.createSectionElement(this);
	}
}
