/*
 * A table cell for WebML model documentation that sends each overridable hook to
 * WebMLContainerUtils or AbstractWebMLDocSheet, so the items, cards, divs and path entries it
 * creates stay in the WebML family. It matches WebMLDiv method for method, so a rule change
 * belongs in the shared utility to keep both alike.
 */
package com.cyderex.ide.core.modeldoc.model;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.modeldoc.DocSheetKind;
import com.cyderex.commons.mf.modeldoc.IModelDocContext;
import com.cyderex.commons.mf.modeldoc.model.Card;
import com.cyderex.commons.mf.modeldoc.model.Cell;
import com.cyderex.commons.mf.modeldoc.model.Div;
import com.cyderex.commons.mf.modeldoc.model.Item;
import com.cyderex.ide.core.modeldoc.sheets.AbstractWebMLDocSheet;

import java.util.List;
import java.util.Set;

public final class WebMLCell extends Cell {
	public WebMLCell(String columnKey, String className, IModelDocContext modelDocContext) {
		super(columnKey, className, modelDocContext);
	}

	@Override
    protected final boolean canHaveReference(IMFElement node) {
		// Passes null as the second argument, as WebMLDiv and the path builder do, so all WebML
		// containers judge references the same way.
		return AbstractWebMLDocSheet.canHaveReference(node, null);
	}

	@Override
    protected final Item createItem(String label, IMFElement elementToRef, String tag, boolean isElementName,
			String img, List<Item.ItemCommentData> comments, DocSheetKind sheetKind, IModelDocContext modelDocContext) {
		return WebMLContainerUtils.createItem(label, elementToRef, tag, isElementName, img, comments, sheetKind,
				modelDocContext);
	}

	@Override
    protected final Card createCard(String name, String className) {
		// The new card takes this cell's model-doc context.
		return WebMLContainerUtils.createCard(name, className, this);
	}

	@Override
    protected final Div addDiv(String className, boolean addAnyway) {
		// The new div is added to this cell's contents before it is returned.
		return WebMLContainerUtils.doAddDiv(className, addAnyway, this);
	}

	@Override
    protected final void addPathElements(IMFElement element, Set<IMFElement> containerModels,
			Set<IMFElement> endingModelSet, boolean alwaysEnableHRef) {
		WebMLContainerUtils.doAddPathElements(element, containerModels, endingModelSet, alwaysEnableHRef, this);
	}
}
