/*
 * Describes how variable elements are copied and pasted. Four attributes are copied: type,
 * component reference, parameter and the inherited value property. No child node types are
 * registered. Pasting into a panel whose parent is a generic panel or an alternative is refused.
 * The descriptor constants are public, and VariablePostUpdateStrategy reads their attribute names
 * to know what to clear.
 */
package com.cyderex.ide.core.operations;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.MFCommonPropertyGroup;
import com.cyderex.commons.mf.modeldoc.ModelDocAttributeType;
import com.cyderex.commons.mf.operations.ClipboardAttributeDescriptor;
import com.cyderex.commons.mf.operations.ClipboardContext;
import com.cyderex.commons.mf.operations.ClipboardIdRefsAttributeDescriptor;
import com.cyderex.commons.mf.operations.IClipboardAttributeDescriptor;
import com.cyderex.commons.mf.operations.IMFClipboardHandler;
import com.cyderex.commons.startup.commons.Pair;
import com.cyderex.ide.model.IAlternative;
import com.cyderex.ide.model.IGenericPanelLike;
import com.cyderex.ide.model.IPanel;

import java.util.List;
import java.util.Map;

import org.dom4j.Element;
import org.eclipse.core.runtime.IProgressMonitor;

public final class VariableClipboardHandler extends AbstractInteractionModelElementClipboardHandler {


	public static final IClipboardAttributeDescriptor TYPE_ATTRIBUTE_TO_COPY = new ClipboardAttributeDescriptor("type", "Type",ModelDocAttributeType.GENERAL, MFCommonPropertyGroup.GENERAL);
	
	/**
	 * The component attribute uses an id-references descriptor and the parameter uses a
	 * parameter-reference descriptor, unlike the plain descriptor for type.
	 */
	public static final IClipboardAttributeDescriptor COMPONENT_ID_ATTRIBUTE_TO_COPY = new ClipboardIdRefsAttributeDescriptor("componentId", "Component", false, ModelDocAttributeType.GENERAL, MFCommonPropertyGroup.GENERAL);
	
	public static final IClipboardAttributeDescriptor PARAMETER_ATTRIBUTE_TO_COPY = new ClipboardParameterRefAttributeDescriptor("parameter", "Parameter", ModelDocAttributeType.GENERAL, MFCommonPropertyGroup.GENERAL);
	
	public VariableClipboardHandler(
			Map<Class<? extends IMFElement>, IMFClipboardHandler> handlerMap,
			Class<? extends IMFElement> imfElementClz) {
		super(handlerMap, imfElementClz);
	}
	
	@Override
	void fillChildNodeTypesMap(
			Map<String, Class<? extends IMFElement>> childTypes) {
		// empty
	}

	@Override
	void fillAttributesToCopy(List<IClipboardAttributeDescriptor> list) {
		// The superclass list is not filled first; only these four descriptors are added, in this
		// order.
		list.add(TYPE_ATTRIBUTE_TO_COPY);
		list.add(COMPONENT_ID_ATTRIBUTE_TO_COPY);
		list.add(PARAMETER_ATTRIBUTE_TO_COPY);
		list.add(VALUE_PROPERTY_GENERAL);
	}
	
	@Override
	public Pair<IMFElement, IMFElement> getElementToPaste(
			Element copy, ClipboardContext clipboardContext,
			String pathToUnit, IMFElement targetElem, String targetId,
			IProgressMonitor monitor) {
		// a variable is not allowed to be pasted inside a panel of a generic panel or of an alternative
		if(targetElem instanceof IPanel && (targetElem.getParentElement() instanceof IGenericPanelLike || targetElem.getParentElement() instanceof IAlternative)) {
			// Null refuses the paste for this target. Any other target, including a panel with a
			// different parent, goes on to the inherited logic.
			return null;
		}
		return super.getElementToPaste(copy, clipboardContext, pathToUnit, targetElem, targetId, monitor);
	}
}
