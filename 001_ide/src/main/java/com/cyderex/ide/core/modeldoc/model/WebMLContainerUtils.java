/*
 * Shared building logic behind WebMLCell and WebMLDiv: it creates items, cards, cells and divs,
 * and writes an element's ancestor path into a container. createItem may reroute an item to the
 * layout sheet, and doAddPathElements walks from an element up through its parents, then emits one
 * item per kept ancestor with separator divs between them.
 */
package com.cyderex.ide.core.modeldoc.model;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.modeldoc.DocSheetKind;
import com.cyderex.commons.mf.modeldoc.IModelDocContext;
import com.cyderex.commons.mf.modeldoc.ModelDocSheet;
import com.cyderex.commons.mf.modeldoc.model.AbstractContainer;
import com.cyderex.commons.mf.modeldoc.model.Card;
import com.cyderex.commons.mf.modeldoc.model.Cell;
import com.cyderex.commons.mf.modeldoc.model.Div;
import com.cyderex.commons.mf.modeldoc.model.Item;
import com.cyderex.ide.components.core.ComponentsProjectType;
import com.cyderex.ide.core.UnitHelper;
import com.cyderex.ide.core.modeldoc.sheets.AbstractWebMLDocSheet;
import com.cyderex.ide.core.modeldoc.sheets.LayoutDocSheet;
import com.cyderex.ide.model.IOperations;
import com.cyderex.ide.model.IPluginComponent;
import com.cyderex.ide.model.IViewComponents;
import com.cyderex.ide.model.IWebProject;
import com.cyderex.ide.units.core.ITopPluginType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class WebMLContainerUtils {

	public static final String COMMENT = "COMMENT";

	public static Item createItem(String label, IMFElement elementToRef, String tag, boolean isElementName, String img,
			List<Item.ItemCommentData> comments, DocSheetKind sheetKind, IModelDocContext modelDocContext) {
		// Reroutes only when the caller gave no sheet kind, an element exists and page-layout
		// generation is on; an explicit sheet kind is always kept.
		if (sheetKind == null && elementToRef != null && !ModelDocSheet.DISABLE_PAGE_LAYOUT_GENERATION) {
			IMFElement node = elementToRef
					.selectSingleElement("ancestor-or-self::*[self::layout:Grid or self::layout:CustomLocation]");
			if (node != null) {
				// elements inside a layout grid or custom location belong to the layout sheet
				sheetKind = LayoutDocSheet.SHEET_KIND;
			}
		}
		return new Item(label, elementToRef, tag, isElementName, img, comments, sheetKind, modelDocContext);
	}

	public static final Card createCard(String name, String className, AbstractContainer container) {
		// The card inherits the model-doc context of the container that asks for it.
		return new WebMLCard(name, className, container.modelDocContext);
	}

	public static final Cell createCell(String columnKey, String className, IModelDocContext modelDocContext) {
		return new WebMLCell(columnKey, className, modelDocContext);
	}

	public static final Div doAddDiv(String className, boolean addAnyway, AbstractContainer container) {
		Div newDiv = new WebMLDiv(className, addAnyway, container.modelDocContext);
		container.addToContents(newDiv);
		return newDiv;
	}

	public static final void doAddPathElements(IMFElement element, Set<IMFElement> containerModels,
			Set<IMFElement> endingModelSet, boolean alwaysEnableHRef, AbstractContainer container) {
		// A null ending set is treated as empty, so the walk then runs to the root.
		if (endingModelSet == null) {
			endingModelSet = Collections.emptySet();
		}
		// With neither container models nor ending models, every ancestor is kept, referable or
		// not, except view-component and operation nodes.
		boolean everyNodes = containerModels == null && endingModelSet.isEmpty();
		// ancestors are collected outermost first
		List<IMFElement> nodes = new ArrayList<IMFElement>();
		IMFElement node = element;
		// The walk stops before any node in the ending set, so that node and its ancestors never
		// appear.
		while (node != null && !endingModelSet.contains(node)) {
			boolean belongToMainModels = node != null && containerModels != null && containerModels.contains(node);
			boolean hasId = AbstractWebMLDocSheet.canHaveReference(node, null);
			if (node instanceof IMFElement && (hasId || everyNodes)) {
				boolean toDo = true;
				if (everyNodes) {
					if (node instanceof IViewComponents || node instanceof IOperations) {
						// no PATH elements
						toDo = false;
					}
				}
				if (toDo) {
					nodes.add(0, node);
				}
			}
			node = node.getParentElement();
			// The parent is taken first, then the walk stops after a container-model node, so the
			// path begins at the innermost container model.
			if (belongToMainModels) {
				break;
			}
		}
		// The root must be an IWebProject or the cast throws; its web model is dropped from the
		// path if present.
		nodes.remove(((IWebProject) element.getRootElement()).getWebModel());
		Iterator<IMFElement> i = nodes.iterator();
		while (i.hasNext()) {
			node = i.next();
			IMFElement elem = node;
			IMFElement refElem = null;
			// Each entry but the last links to its element, so in a kept path of Area, Page, Unit
			// only Area and Page get links; a single entry links only when alwaysEnableHRef is
			// set.
			if (alwaysEnableHRef || (nodes.size() > 1 && i.hasNext()))
				refElem = elem;
			String tag = null;
			if (elem instanceof IPluginComponent) {
				// Plugin components are tagged with their top plugin type name; other elements get
				// a null tag.
				ITopPluginType unitType = UnitHelper.getTopPluginType(elem, ComponentsProjectType.WEB_OLD);
				tag = unitType != null ? unitType.getName() : null;
			}
			container.addItem(container.modelDocContext.getText(elem), refElem, tag, true,
					container.modelDocContext.getImagePath(elem), null);
			// Separators go only between entries, so three entries produce two separator divs.
			if (i.hasNext()) {
				container.addDiv("IdRefPathItemSeparator").addLabel("*");
			}
		}
	}

}
