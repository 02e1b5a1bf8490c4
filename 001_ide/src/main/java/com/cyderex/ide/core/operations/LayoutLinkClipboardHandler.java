/*
 * Describes how a link entry inside a layout is copied, cut, deleted and pasted. Static tables
 * list its attributes and its allowed children. When the link sits under a layout unit, deleting
 * and cutting depend on that unit's manualLinks flag. getExtraClipboardAttributeChange reports the
 * parent attribute changes to apply alongside.
 */
package com.cyderex.ide.core.operations;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.operations.ClipboardAttributeDescriptor;
import com.cyderex.commons.mf.operations.ClipboardIdRefsAttributeDescriptor;
import com.cyderex.commons.mf.operations.IClipboardAttributeDescriptor;
import com.cyderex.commons.mf.operations.IMFClipboardHandler;
import com.cyderex.ide.core.modeldoc.WebMLDocAttributeType;
import com.cyderex.ide.model.IComment;
import com.cyderex.ide.model.IConditionalLinkLayout;
import com.cyderex.ide.model.ILayoutParameter;
import com.cyderex.ide.model.ILayoutUnit;
import com.cyderex.ide.model.IProperty;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class LayoutLinkClipboardHandler extends ModifiableWithoutIdClipboardHandler {
	/**
	 * Allowed child element names, kept in insertion order by the LinkedHashMap.
	 */
	private static final Map<String, Class<? extends IMFElement>> CHILD_NODE_TYPES = new LinkedHashMap<String, Class<? extends IMFElement>>();
	private static final List<IClipboardAttributeDescriptor> ATTRIBUTES_TO_COPY = new ArrayList<IClipboardAttributeDescriptor>();
	
	static {
		ATTRIBUTES_TO_COPY.add(new ClipboardAttributeDescriptor("label", "Label", WebMLDocAttributeType.LAYOUT));
		ATTRIBUTES_TO_COPY.add(new ClipboardIdRefsAttributeDescriptor("unitId", "Unit Id", WebMLDocAttributeType.LAYOUT));
		ATTRIBUTES_TO_COPY.add(new ClipboardIdRefsAttributeDescriptor("link", "Link Id", WebMLDocAttributeType.LAYOUT));
		ATTRIBUTES_TO_COPY.add(new ClipboardAttributeDescriptor("mode", "Mode", WebMLDocAttributeType.LAYOUT));
		ATTRIBUTES_TO_COPY.add(new ClipboardStyleRefAttributeDescriptor("layout:style", "Style", WebMLDocAttributeType.LAYOUT));        	
		ATTRIBUTES_TO_COPY.add(new ClipboardStyleRefAttributeDescriptor("layout:linkLayout", "Link Layout", WebMLDocAttributeType.LAYOUT));
		ATTRIBUTES_TO_COPY.add(new ClipboardIdRefsAttributeDescriptor("layout:linkVisibilityCondition", "Link Visibility Cond.", WebMLDocAttributeType.CONDITION));
		ATTRIBUTES_TO_COPY.add(new ClipboardIdRefsAttributeDescriptor("layout:linkDisableCondition", "Link Disable Cond.", WebMLDocAttributeType.CONDITION));
		ATTRIBUTES_TO_COPY.add(new ClipboardAttributeDescriptor("styleClass", "Style Class", WebMLDocAttributeType.LAYOUT));
		ATTRIBUTES_TO_COPY.add(new ClipboardAttributeDescriptor("alternativeText", "Alternative Text", WebMLDocAttributeType.LAYOUT));
		
		CHILD_NODE_TYPES.put("layout:LayoutParameter", ILayoutParameter.class);
		CHILD_NODE_TYPES.put("layout:ConditionalLinkLayout", IConditionalLinkLayout.class);
		// The inherited conditional visibility entries go between ConditionalLinkLayout and
		// Property. A key that is already present would be overwritten in place and keep its
		// earlier position.
		CHILD_NODE_TYPES.putAll(CONDITIONAL_LINK_VISIBILITY_CHILD_NODE_TYPES);
		CHILD_NODE_TYPES.put("Property", IProperty.class);
		CHILD_NODE_TYPES.put("Comment", IComment.class);
		
		// Runs after every other add, so the negated condition descriptors it appends end the
		// list.
		addNegatedConditionAttributes(ATTRIBUTES_TO_COPY);
	}
	
	public LayoutLinkClipboardHandler(
			Map<Class<? extends IMFElement>, IMFClipboardHandler> handlers, Class<? extends IMFElement> publicType) {
		super(handlers, publicType);
	}

	public Map<String, Class<? extends IMFElement>> getChildNodeTypesMap() {
		return CHILD_NODE_TYPES;
	}

	@Override
	public List<IClipboardAttributeDescriptor> getAttributesToCopy() {
		return ATTRIBUTES_TO_COPY;
	}
	
	public boolean canDelete(IMFElement elem, Set<IMFElement> selection) {
		// Inside a layout unit, deletion is allowed only when the unit's manualLinks value is
		// exactly the string "true". Under any other parent, deletion is always allowed.
		if(elem.getParentElement() instanceof ILayoutUnit) {
			return elem.getParentElement().valueOf("@manualLinks").equals("true");
		}
		return true;
	}
	
	public boolean canCut(IMFElement elem, Set<IMFElement> elems) {
		// Same rule as canDelete: cutting a link out of a layout unit needs manualLinks to be
		// "true".
		if(elem.getParentElement() instanceof ILayoutUnit) {
			return elem.getParentElement().valueOf("@manualLinks").equals("true");
		}
		return true;
	}
	
	@Override
	public List<IMFClipboardHandler.ExtraClipboardAttributeChange> getExtraClipboardAttributeChange(
			IMFElement element) {
		// Never returns null. A null element, a parent that is not a layout unit, or a manualLinks
		// value other than "true" all give an empty list.
		List<IMFClipboardHandler.ExtraClipboardAttributeChange> res = new ArrayList<IMFClipboardHandler.ExtraClipboardAttributeChange>();
		if(element != null) {
			IMFElement parent = element.getParentElement();
			if(parent instanceof ILayoutUnit) {
				String manualLinksValue = parent.valueOf("@manualLinks");
				if("true".equals(manualLinksValue)) {
					// Two changes on the parent unit: manualLinks with flag false and
					// manualLinkOrder with flag true. For example, a link under a unit with
					// manualLinks="true" yields both changes, while manualLinks="false" yields
					// none.
					res.add(new IMFClipboardHandler.ExtraClipboardAttributeChange(parent, "manualLinks", false));
					res.add(new IMFClipboardHandler.ExtraClipboardAttributeChange(parent, "manualLinkOrder", true));
				}
			}
		}
		return res;
	}
}
