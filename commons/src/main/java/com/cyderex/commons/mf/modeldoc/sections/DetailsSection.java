/*
 * Renders the details part of a sheet. For each group key in getSortedKeys order, it filters the
 * group's children, opens a group div with an optional title and adds one card per child. Each
 * card holds an anchor, a title item, the ancestor path below the main model, the comment, and the
 * property cards that subclasses produce through addPropertyCard. Sub-element groups never get a
 * top-level group here. They are nested recursively inside the card of their owning element, and
 * only when the owning sheet reserves that element's children for this section.
 */
package com.cyderex.commons.mf.modeldoc.sections;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.modeldoc.IModelDocContext;
import com.cyderex.commons.mf.modeldoc.ModelDoc;
import com.cyderex.commons.mf.modeldoc.ModelDocSheet;
import com.cyderex.commons.mf.modeldoc.model.AbstractContainer;
import com.cyderex.commons.mf.modeldoc.model.Div;
import com.cyderex.commons.mf.modeldoc.sheets.SheetChildrenMapKey;
import com.cyderex.commons.startup.commons.Pair;

import java.util.List;

import org.apache.commons.collections.map.ListOrderedMap;

/**
 * The details of a sheet: a card per child (an anchor, its name, path, comments and property
 * cards, and the children shown only there).
 */
public abstract class DetailsSection extends AbstractChildrenSection {

	protected DetailsSection(IMFElement mainModel, ModelDocSheet ownerModelDocSheet, IModelDocContext modelDocContext,
			ListOrderedMap childrenMap) {
		super("DetailsSection", mainModel, ownerModelDocSheet, modelDocContext, childrenMap);
	}

	@Override
	public void fillSection() {
		for (SheetChildrenMapKey key : getSortedKeys()) {
			Pair<List<ModelDocSheet.ChildInfo>, String> group = getGroup(key);
			// A key with no group in the children map yields null and is skipped. Keys bound to an
			// element are skipped whatever the sheet setting, so they are reached only through
			// addDetailsCard.
			if (group == null || key.getElement() != null) {
				// sub-elements are shown inside the card of their element
				continue;
			}
			// Filtering uses the details-section setting for uncommented children, which is
			// separate from the summary's setting.
			List<ModelDocSheet.ChildInfo> children = getRelevantChildren(key, group.first,
					ModelDocSheet.DetailsSectionConfiguration.DETAILS_SECTION_HIDE_ALL_UNCOMMENTED_CHILDREN);
			// An empty filtered list creates no group div, so no title is shown for a group with
			// nothing in it.
			if (children.isEmpty()) {
				continue;
			}
			Div groupDiv = addDiv("DetailsGroup");
			String title = getGroupTitle(key, group.second);
			if (title != null) {
				Div titleDiv = groupDiv.addDiv("DetailsGroupTitle");
				titleDiv.addLabel(title);
				// The back-to-top link is only added under an existing title, and a subclass can
				// drop it per key.
				if (isEnableGoToHeader(key)) {
					titleDiv.addDiv("GoToHeader").addLabel("Top");
				}
			}
			// The whole group pair is passed on, but the default implementation reads only its
			// title (group.second) as the type text of each card.
			createAndFillDetailsCard(children, mainModel, key, childrenMap, groupDiv, group);
		}
	}

	/** Whether the title of a group links back to the head of the page. */
	protected boolean isEnableGoToHeader(SheetChildrenMapKey key) {
		return true;
	}

	/** The class of the card of an element (its local name by default). */
	protected String computeDetailsCardClassName(IMFElement element) {
		return element.getQName().getName();
	}

	protected void createAndFillDetailsCard(List<ModelDocSheet.ChildInfo> subChildren, IMFElement mainModel, SheetChildrenMapKey key,
			ListOrderedMap childrenMap, AbstractContainer cardListContainer, Pair<List<ModelDocSheet.ChildInfo>, String> pair) {
		for (ModelDocSheet.ChildInfo child : subChildren) {
			addDetailsCard(child.element, mainModel, key, childrenMap, cardListContainer, pair.second);
		}
	}

	/** The card of an element, followed by the cards of the children shown only in the details. */
	protected final void addDetailsCard(IMFElement element, IMFElement mainModel, SheetChildrenMapKey key, ListOrderedMap childrenMap,
			AbstractContainer container, String elementType) {
		// A group title, when given, replaces the element's public-type text in the card title.
		// Nested cards pass null, so each of them uses its own type.
		String type = elementType != null ? elementType : modelDocContext.getText(element.getPublicType());
		container.placeAnchor(modelDocContext.placeAnchor(sectionType, element, getSheetId(), getSheetKind()));
		Div card = container.addDiv("DetailsCard");
		card.appendClassName(computeDetailsCardClassName(element));
		// The title links to the element only when it is one of the context's documented models;
		// otherwise null is passed as the reference.
		IMFElement ref = modelDocContext.getModels().contains(element) ? element : null;
		card.addDiv("DetailsCardTitle").addItem(modelDocContext.getText(element), ref, type, true, modelDocContext.getImagePath(element),
				null);
		// The path is left out for root elements and for direct children of the main model. Deeper
		// elements list their ancestors down to the main model.
		if (element.getParentElement() != null && element.getParentElement() != mainModel) {
			card.addDiv("DetailsCardPath").addPathElements(element.getParentElement(), true, mainModel);
		}
		card.addComment(ModelDoc.getComment(element, modelDocContext.getCommentDataTypes()));
		addPropertyCard(element.getQName().getName(), null, element, mainModel, false, card, type);
		if (ownerModelDocSheet.showChildrenOnlyInDetailsSection(element)) {
			// The key is rebuilt from the qualified name plus the identifier, e.g. "db:Table" and
			// "T1" give "db:Table@T1". Key equality compares the value and the element's identity,
			// so this finds the group stored for this very element.
			SheetChildrenMapKey subKey = SheetChildrenMapKey.createSubElementsKey(element, modelDocContext);
			Pair<List<ModelDocSheet.ChildInfo>, String> sub = getGroup(subKey);
			if (sub != null) {
				List<ModelDocSheet.ChildInfo> subChildren = getRelevantChildren(subKey, sub.first,
						ModelDocSheet.DetailsSectionConfiguration.DETAILS_SECTION_HIDE_ALL_UNCOMMENTED_CHILDREN);
				if (!subChildren.isEmpty()) {
					Div subDiv = card.addDiv("DetailsSubElements");
					for (ModelDocSheet.ChildInfo child : subChildren) {
						// Recursion: each nested card may nest its own sub-elements in turn.
						// Passing a null type makes each one show its public-type text.
						addDetailsCard(child.element, mainModel, subKey, childrenMap, subDiv, null);
					}
				}
			}
		}
	}

	/** Adds the property cards of an element. */
	protected abstract void addPropertyCard(String localName, String sectionGroup, IMFElement element, IMFElement mainModel,
			boolean usedInPropertySection, AbstractContainer container, String elementType);
}
