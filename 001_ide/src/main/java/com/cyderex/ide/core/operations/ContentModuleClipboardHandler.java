/*
 * Sets up clipboard copying for ContentModule elements. A static block fills three shared tables
 * once, when the class loads: the ordered attributes to copy, the child node names allowed under a
 * module mapped to their model interfaces, and the children that are required. The overridden
 * getters return these tables. The handler matches elements through the XPath condition
 * `self::ContentModule`. It adds IContentUnit to the inherited public types and hands model-doc
 * sheet creation to PageClipboardHandler.
 */
package com.cyderex.ide.core.operations;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.modeldoc.DocSheetKind;
import com.cyderex.commons.mf.modeldoc.IModelDocContext;
import com.cyderex.commons.mf.modeldoc.ModelDocAttributeType;
import com.cyderex.commons.mf.modeldoc.ModelDocSheet;
import com.cyderex.commons.mf.operations.ClipboardAttributeDescriptor;
import com.cyderex.commons.mf.operations.ClipboardIdRefsAttributeDescriptor;
import com.cyderex.commons.mf.operations.IClipboardAttributeDescriptor;
import com.cyderex.commons.mf.operations.IMFClipboardHandler;
import com.cyderex.ide.model.IAlternative;
import com.cyderex.ide.model.IComment;
import com.cyderex.ide.model.IConditionExpression;
import com.cyderex.ide.model.IContentModule;
import com.cyderex.ide.model.IContentUnit;
import com.cyderex.ide.model.IContentUnits;
import com.cyderex.ide.model.IGrid;
import com.cyderex.ide.model.IPage;
import com.cyderex.ide.model.IProperty;
import com.cyderex.ide.model.IVariable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ContentModuleClipboardHandler extends AbstractModuleClipboardHandler {

	/**
	 * Keys are child XML node names, some with a namespace prefix. The map is a LinkedHashMap, so
	 * iteration follows the order in the static block, from Page first to layout:Grid last.
	 */
	private static final Map<String, Class<? extends IMFElement>> CHILD_NODE_TYPES = new LinkedHashMap<String, Class<? extends IMFElement>>();

	/**
	 * This is a subset of CHILD_NODE_TYPES with the same names and classes. It is a plain HashMap,
	 * so its two entries have no fixed order.
	 */
	private static final Map<String, Class<? extends IMFElement>> REQUIRED_CHILD_NODE_TYPES = 
			new HashMap<String, Class<? extends IMFElement>>();

	/**
	 * The list order is the order of the add calls below: name, running profiles, descriptors
	 * derived from IContentModule, icon, then the XY coordinates.
	 */
	private static final List<IClipboardAttributeDescriptor> ATTRIBUTES_TO_COPY = 
			new ArrayList<IClipboardAttributeDescriptor>();

	static {
		ATTRIBUTES_TO_COPY.add(NAME_ATTRIBUTE_TO_COPY);
		// runningProfiles uses an id-refs descriptor rather than a plain attribute descriptor,
		// unlike the icon entry.
		ATTRIBUTES_TO_COPY.add(new ClipboardIdRefsAttributeDescriptor("runningProfiles", "Running Profiles",
				ModelDocAttributeType.GENERAL));		
		ATTRIBUTES_TO_COPY.addAll(getAttributeDescriptors(IContentModule.class));
		ATTRIBUTES_TO_COPY.add(new ClipboardAttributeDescriptor("gr:icon", "Icon", ModelDocAttributeType.APPEARANCE));
		ATTRIBUTES_TO_COPY.addAll(XY_ATTRIBUTES_TO_COPY);

		CHILD_NODE_TYPES.put("Page", IPage.class);
		CHILD_NODE_TYPES.put("Alternative", IAlternative.class);
		CHILD_NODE_TYPES.put("ContentUnits", IContentUnits.class);
		CHILD_NODE_TYPES.put("Variable", IVariable.class);
		CHILD_NODE_TYPES.put("ConditionExpression", IConditionExpression.class);
		CHILD_NODE_TYPES.put("Property", IProperty.class);
		CHILD_NODE_TYPES.put("Comment", IComment.class);
		CHILD_NODE_TYPES.put("layout:Grid", IGrid.class);

		// Each required entry repeats a key and class already present in CHILD_NODE_TYPES.
		REQUIRED_CHILD_NODE_TYPES.put("layout:Grid", IGrid.class);
		REQUIRED_CHILD_NODE_TYPES.put("ContentUnits", IContentUnits.class);
	}

	public ContentModuleClipboardHandler(
			Map<Class<? extends IMFElement>, IMFClipboardHandler> handlers, Class<? extends IMFElement> publicType) {
		super(handlers, publicType);
	}

	/**
	 * This returns the shared static map itself, so any change a caller makes is seen by every
	 * instance of this handler.
	 */
	@Override
	public Map<String, Class<? extends IMFElement>> getRequiredChildNodeTypesMap() {
		return REQUIRED_CHILD_NODE_TYPES;
	}

	@Override
	public Map<String, Class<? extends IMFElement>> getChildNodeTypesMap() {
		return CHILD_NODE_TYPES;
	}

	/**
	 * This returns the shared static list itself rather than a copy.
	 */
	@Override
	public List<IClipboardAttributeDescriptor> getAttributesToCopy() {
		return ATTRIBUTES_TO_COPY;
	}

	@Override
	public final Set<Class<? extends IMFElement>> getPublicTypes() {
		// IContentUnit is added to whatever set the superclass returns. Because the method is
		// final, subclasses cannot drop it.
		Set<Class<? extends IMFElement>> res = super.getPublicTypes();
		res.add(IContentUnit.class);
		return res;
	}

	@Override
	public String getXPathCondition() {
		// The condition is true only when the context node itself is a ContentModule element.
		return "self::ContentModule";
	}

	@Override
	public final ModelDocSheet createModelDocSheet(IMFElement model, String id, IModelDocContext modelDocContext,
			DocSheetKind sheetKind) {
		// Content modules reuse the page sheet builder for every sheet kind. The method is final
		// so subclasses keep this choice.
		return PageClipboardHandler.doCreateModelDocSheet(model, id, modelDocContext, sheetKind);
	}

}
