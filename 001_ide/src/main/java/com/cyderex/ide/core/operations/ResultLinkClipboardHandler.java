/*
 * Clipboard handler for link elements that copies a link's target, code references, flags, keyword
 * order, computed AJAX units and bendpoints. It accepts LinkParameter, Property and Comment
 * children. Pasting goes through an extra gate: the link is dropped unless its target is
 * reachable, and it is dropped when the target unit's type allows only one OK or KO link and one
 * is already there. When both checks pass, the paste is handed to GenericLinkClipboardHandler. The
 * attribute list and child map are static and shared by every instance.
 */
package com.cyderex.ide.core.operations;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.modeldoc.ModelDocAttributeType;
import com.cyderex.commons.mf.operations.ClipboardAttributeDescriptor;
import com.cyderex.commons.mf.operations.ClipboardBooleanAttributeDescriptor;
import com.cyderex.commons.mf.operations.ClipboardContext;
import com.cyderex.commons.mf.operations.ClipboardIdRefsAttributeDescriptor;
import com.cyderex.commons.mf.operations.ClipboardOrderAttributeDescriptor;
import com.cyderex.commons.mf.operations.IClipboardAttributeDescriptor;
import com.cyderex.commons.mf.operations.IMFClipboardHandler;
import com.cyderex.commons.startup.commons.Pair;
import com.cyderex.ide.core.UnitHelper;
import com.cyderex.ide.core.modeldoc.WebMLDocAttributeType;
import com.cyderex.ide.model.IComment;
import com.cyderex.ide.model.ILinkParameter;
import com.cyderex.ide.model.IProperty;
import com.cyderex.ide.units.core.IUnitType;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.dom4j.Element;
import org.eclipse.core.runtime.IProgressMonitor;

public class ResultLinkClipboardHandler extends
		GenericLinkClipboardHandler {

	/**
	 * Insertion order is kept: LinkParameter, Property, Comment.
	 */
	private static final Map<String, Class<? extends IMFElement>> CHILD_NODE_TYPES = new LinkedHashMap<String, Class<? extends IMFElement>>();

	/**
	 * Holds the name, the "to" target, code, and the codeRef collector as an ID reference,
	 * followed by three boolean flags and keywordOrder through the order descriptor with a null
	 * third argument. It ends with ajaxComputedUnits, filed under the AJAX doc type, and
	 * bendpoints.
	 */
	private static final List<IClipboardAttributeDescriptor> ATTRIBUTES_TO_COPY = new ArrayList<IClipboardAttributeDescriptor>();

	public ResultLinkClipboardHandler(Map<Class<? extends IMFElement>, IMFClipboardHandler> handlers, Class<? extends IMFElement> publicType) {
		super(handlers, publicType);
	}

	@Override
	public Map<String, Class<? extends IMFElement>> getChildNodeTypesMap() {
		return CHILD_NODE_TYPES;
	}

	@Override
	public List<IClipboardAttributeDescriptor> getAttributesToCopy() {
		return ATTRIBUTES_TO_COPY;
	}

	static {
		ATTRIBUTES_TO_COPY.add(NAME_ATTRIBUTE_TO_COPY);
		ATTRIBUTES_TO_COPY.add(new ClipboardIdRefsAttributeDescriptor(
				"to", "Target",
				ModelDocAttributeType.GENERAL));
		ATTRIBUTES_TO_COPY.add(new ClipboardAttributeDescriptor(
				"code", "Code",
				ModelDocAttributeType.GENERAL));
		ATTRIBUTES_TO_COPY.add(new ClipboardIdRefsAttributeDescriptor(
				"codeRef", "Collector Code",
				ModelDocAttributeType.GENERAL));
		ATTRIBUTES_TO_COPY.add(new ClipboardBooleanAttributeDescriptor(
				"customDescriptor",
				"Custom Descriptor", ModelDocAttributeType.GENERAL));
		ATTRIBUTES_TO_COPY.add(new ClipboardOrderAttributeDescriptor(
				"keywordOrder",
				"Keyword Order", null,ModelDocAttributeType.GENERAL));
		ATTRIBUTES_TO_COPY.add(new ClipboardBooleanAttributeDescriptor(
				"automaticCoupling",
				"Automatic Coupling", ModelDocAttributeType.GENERAL));
		ATTRIBUTES_TO_COPY.add(new ClipboardBooleanAttributeDescriptor(
				"preserveForm",
				"Preserve Form", ModelDocAttributeType.GENERAL));
		ATTRIBUTES_TO_COPY.add(new ClipboardIdRefsAttributeDescriptor(
				"ajaxComputedUnits",
				"Computed Units", WebMLDocAttributeType.AJAX));

		ATTRIBUTES_TO_COPY
				.add(BENDPOINTS_ATTRIBUTE_TO_COPY);
	}

	static {
		CHILD_NODE_TYPES.put("LinkParameter",
				ILinkParameter.class);
		CHILD_NODE_TYPES.put("Property", IProperty.class);
		CHILD_NODE_TYPES.put("Comment", IComment.class);
	}
	
	

	/**
	 * Declared final. Returning null means this copied link is not pasted at all.
	 */
	@Override
	public final Pair<IMFElement,IMFElement> getElementToPaste(Element copy,
			ClipboardContext clipboardContext, String pathToUnit,
			IMFElement targetElem, String parentId, IProgressMonitor monitor) {
		// If the target is among the copied elements, the link is always allowed here. Otherwise
		// it survives only if the target already exists in the project and the context keeps
		// external connections. For example, a link copied alone whose target stays in the project
		// is pasted unless external connections are excluded.
		String toIdRef = copy.attributeValue("to");
		if (!clipboardContext.isUsedInClipboardElementSet(toIdRef)) {
			if (!clipboardContext.isUsedInProject(toIdRef)) {
				return null;
			}
			if (clipboardContext.excludeExternalConnections()) {
				return null;
			}
		}

		// When no unit type is found for the target, the cardinality check below is skipped
		// entirely.
		IUnitType unitType = UnitHelper.getUnitType(targetElem);

		if (unitType != null && clipboardContext.checkMultipleCardinality()) {
			String qName = copy.getQualifiedName();
			// For example, pasting an OKLink onto a unit whose type disallows multiple OK links,
			// where that unit already has an OKLink child, returns null. The same OKLink on a type
			// that allows multiple passes.
			boolean flagOKLink = "OKLink".equals(qName)
					&& !unitType.isMultipleOKLinkCardinality();
			boolean flagKOLink = "KOLink".equals(qName)
					&& !unitType.isMultipleKOLinkCardinality();

			// selectSingleElement looks for an existing child with the same qualified name, so the
			// first link of each kind is still allowed.
			if ((flagOKLink || flagKOLink)
					&& targetElem.selectSingleElement(qName) != null) {
				return null;
			}
		}

		// Passes the original arguments through unchanged.
		return super.getElementToPaste(copy, clipboardContext, pathToUnit,
				targetElem, parentId, monitor);
	}

}
