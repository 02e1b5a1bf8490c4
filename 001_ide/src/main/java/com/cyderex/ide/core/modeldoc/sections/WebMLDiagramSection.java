/*
 * Diagram section for web model sheets that keeps the inherited diagram layout and only reroutes
 * the building blocks. Reference checks go to the web sheet's static test. Item, div, path and
 * card creation go to the shared web container helpers, with this section passed in.
 */
package com.cyderex.ide.core.modeldoc.sections;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.modeldoc.DocSheetKind;
import com.cyderex.commons.mf.modeldoc.IModelDocContext;
import com.cyderex.commons.mf.modeldoc.ModelDocSheet;
import com.cyderex.commons.mf.modeldoc.model.Card;
import com.cyderex.commons.mf.modeldoc.model.Div;
import com.cyderex.commons.mf.modeldoc.model.Item;
import com.cyderex.commons.mf.modeldoc.sections.DiagramSection;
import com.cyderex.ide.core.modeldoc.model.WebMLContainerUtils;
import com.cyderex.ide.core.modeldoc.sheets.AbstractWebMLDocSheet;

import java.util.List;
import java.util.Set;

public final class WebMLDiagramSection extends DiagramSection {

	public WebMLDiagramSection(ModelDocSheet ownerModelDocSheet, IModelDocContext modelDocContext) {
		super(ownerModelDocSheet, modelDocContext);
	}

	/**
	 * Asks the web sheet whether the node may be linked, always with a null second argument.
	 */
	protected final boolean canHaveReference(IMFElement node) {
		return AbstractWebMLDocSheet.canHaveReference(node, null);
	}

	/**
	 * Forwards all eight arguments unchanged, so items match the other web sections.
	 */
	protected final Item createItem(	String label,
										IMFElement elementToRef,
										String tag,
										boolean isElementName,
										String img,
										List<Item.ItemCommentData> comments,
										DocSheetKind sheetKind,
										IModelDocContext modelDocContext) {
		return WebMLContainerUtils.createItem(label, elementToRef, tag, isElementName, img, comments, sheetKind, modelDocContext);
	}

	protected final Div addDiv(String className, boolean addAnyway) {
		return WebMLContainerUtils.doAddDiv(className, addAnyway, this);
	}

	/**
	 * The helper receives this section along with the element and the two model sets.
	 */
	protected final void addPathElements(IMFElement element, Set<IMFElement> containerModels, Set<IMFElement> endingModelSet, boolean alwaysEnableHRef) {
		WebMLContainerUtils.doAddPathElements(element, containerModels, endingModelSet, alwaysEnableHRef, this);
	}

	protected final Card createCard(String name, String className) {
		return WebMLContainerUtils.createCard(name, className, this);
	}
}
