/*
 * Clipboard handling for grid elements. It declares rows as the only child node type and lists the
 * layout attributes carried with a copied grid. It also blocks delete, cut and certain pastes
 * based on where the grid sits. Copying is always allowed, and extra copy information comes from
 * the cell handler's contribution logic.
 */
package com.cyderex.ide.core.operations;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.operations.ClipboardAttributeDescriptor;
import com.cyderex.commons.mf.operations.ClipboardContext;
import com.cyderex.commons.mf.operations.ClipboardElement;
import com.cyderex.commons.mf.operations.ClipboardElementSet;
import com.cyderex.commons.mf.operations.IClipboardAttributeDescriptor;
import com.cyderex.commons.mf.operations.IMFClipboardHandler;
import com.cyderex.commons.startup.commons.Pair;
import com.cyderex.ide.core.modeldoc.WebMLDocAttributeType;
import com.cyderex.ide.model.IAlternative;
import com.cyderex.ide.model.IGenericPanelLike;
import com.cyderex.ide.model.IPanel;
import com.cyderex.ide.model.IRow;
import com.cyderex.ide.model.WebMLPropertyGroup;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.dom4j.Element;
import org.eclipse.core.runtime.IProgressMonitor;

public final class GridClipboardHandler extends ModifiableWithoutIdClipboardHandler {
	/**
	 * Gives the attribute name for the container type, copied alongside the other layout
	 * attributes listed below.
	 */
	public static final String CONTAINER_TYPE_ATTRIBUTE = "containerType";

	public GridClipboardHandler(
			Map<Class<? extends IMFElement>, IMFClipboardHandler> clipboardHandlers,
			Class<? extends IMFElement> publicType) {
		super(clipboardHandlers, publicType);
	}

	@Override
	void fillChildNodeTypesMap(Map<String, Class<? extends IMFElement>> childNodeTypesMap) {
		addChildNodeType(childNodeTypesMap, IRow.class);
	}

	/**
	 * A grid whose direct parent is an IPanel cannot be deleted or cut, though it can still be
	 * copied. The selection set is not consulted.
	 */
	@Override
	public boolean canDelete(IMFElement elem, Set<IMFElement> allSelected) {
		return !(elem.getParentElement() instanceof IPanel);
	}

	public boolean canCopy(IMFElement elem, Set<IMFElement> allSelected) {
		return true;
	}

	public boolean canCut(IMFElement elem, Set<IMFElement> allSelected) {
		return !(elem.getParentElement() instanceof IPanel);
	}

	/**
	 * Reuses CellClipboardHandler's contribution so that grids and cells add the same copy
	 * information.
	 */
	public void contribute(ClipboardElementSet.CopyInfoContributor copyInfoContributor, IMFElement elem, ClipboardElement clipboardElement) {
		CellClipboardHandler.doContribute(copyInfoContributor, elem, clipboardElement);
	}
	
	@Override
	void fillAttributesToCopy(List<IClipboardAttributeDescriptor> attributesToCopy) {
		attributesToCopy.add(LABEL_PROPERTY);
		attributesToCopy.add(new ClipboardAttributeDescriptor(CONTAINER_TYPE_ATTRIBUTE, "Container Type", WebMLDocAttributeType.LAYOUT, WebMLPropertyGroup.LAYOUT));
		attributesToCopy.add(STYLE_PROPERTY);
		attributesToCopy.add(new ClipboardAttributeDescriptor("align", "Horizontal Align", WebMLDocAttributeType.LAYOUT, WebMLPropertyGroup.LAYOUT));
		attributesToCopy.add(new ClipboardAttributeDescriptor("width", "Width", WebMLDocAttributeType.LAYOUT, WebMLPropertyGroup.LAYOUT));
		attributesToCopy.add(new ClipboardAttributeDescriptor("height", "Height", WebMLDocAttributeType.LAYOUT, WebMLPropertyGroup.LAYOUT));
		attributesToCopy.add(new ClipboardAttributeDescriptor("padding", "Cell Padding", WebMLDocAttributeType.LAYOUT, WebMLPropertyGroup.LAYOUT));
		attributesToCopy.add(new ClipboardAttributeDescriptor("spacing", "Cell Spacing", WebMLDocAttributeType.LAYOUT, WebMLPropertyGroup.LAYOUT));
		attributesToCopy.add(new ClipboardAttributeDescriptor("cssStyle", "CSS Style", WebMLDocAttributeType.LAYOUT, WebMLPropertyGroup.LAYOUT));
	}
	
	@Override
	public Pair<IMFElement, IMFElement> getElementToPaste(Element copy, ClipboardContext clipboardContext, String pathToUnit,
			IMFElement targetElem, String scopeId, IProgressMonitor pm) {
		// Pasting onto a panel that itself sits inside a panel-like element or an alternative
		// returns null instead of delegating. Every other target goes through the superclass.
		if (targetElem instanceof IPanel && (targetElem.getParentElement() instanceof IGenericPanelLike || targetElem.getParentElement() instanceof IAlternative)) {
			return null;
		}
		return super.getElementToPaste(copy, clipboardContext, pathToUnit, targetElem, scopeId, pm);
	}
}
