/*
 * Describes how a hybrid module element is copied and pasted: which attribute descriptors travel
 * with it, which child element names it may contain, and the one child it must contain. All tables
 * are static and built once in the static initializer. Every handler instance therefore shares
 * them, and the getters return the same live collections. The inherited clipboard machinery reads
 * these tables. This class also adds IOperationUnit to the public types and supplies the XPath
 * test that selects HybridModule nodes.
 */
package com.cyderex.ide.core.operations;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.modeldoc.ModelDocAttributeType;
import com.cyderex.commons.mf.operations.ClipboardAttributeDescriptor;
import com.cyderex.commons.mf.operations.ClipboardBooleanAttributeDescriptor;
import com.cyderex.commons.mf.operations.ClipboardIdRefsAttributeDescriptor;
import com.cyderex.commons.mf.operations.ClipboardOrderAttributeDescriptor;
import com.cyderex.commons.mf.operations.IClipboardAttributeDescriptor;
import com.cyderex.commons.mf.operations.IMFClipboardHandler;
import com.cyderex.ide.core.modeldoc.WebMLDocAttributeType;
import com.cyderex.ide.model.IArea;
import com.cyderex.ide.model.IComment;
import com.cyderex.ide.model.IHybridModule;
import com.cyderex.ide.model.IMasterPage;
import com.cyderex.ide.model.IOperationGroup;
import com.cyderex.ide.model.IOperationUnit;
import com.cyderex.ide.model.IOperationUnits;
import com.cyderex.ide.model.IPage;
import com.cyderex.ide.model.IProperty;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class HybridModuleClipboardHandler extends AbstractModuleClipboardHandler {
	/**
	 * Maps child element names to model types. A LinkedHashMap keeps the put order below, so
	 * iteration runs from Area first to Comment last.
	 */
	private static final Map<String, Class<? extends IMFElement>> CHILD_NODE_TYPES = new LinkedHashMap<String, Class<? extends IMFElement>>();
	/**
	 * Children that must be present. It holds only OperationUnits, so the unordered iteration of a
	 * plain HashMap does not matter.
	 */
	private static final Map<String, Class<? extends IMFElement>> REQUIRED_CHILD_NODE_TYPES = new HashMap<String, Class<? extends IMFElement>>();
	/**
	 * Descriptors are kept in the order they are added, with the name descriptor first and the XY
	 * descriptors last.
	 */
	private static final List<IClipboardAttributeDescriptor> ATTRIBUTES_TO_COPY = new ArrayList<IClipboardAttributeDescriptor>();
	
	static {
		// NAME_ATTRIBUTE_TO_COPY and XY_ATTRIBUTES_TO_COPY are superclass statics. Java
		// initializes the superclass before this block runs, so both are already set here.
		ATTRIBUTES_TO_COPY.add(NAME_ATTRIBUTE_TO_COPY);
		ATTRIBUTES_TO_COPY.add(new ClipboardIdRefsAttributeDescriptor("landmarks", "Landmarks", ModelDocAttributeType.GENERAL));
		ATTRIBUTES_TO_COPY.add(new ClipboardIdRefsAttributeDescriptor("contentPage", "Content Page", ModelDocAttributeType.GENERAL));
		ATTRIBUTES_TO_COPY.add(new ClipboardIdRefsAttributeDescriptor("runningProfiles", "Running Profiles", ModelDocAttributeType.GENERAL));
		// Inserts whatever descriptors the superclass derives for IHybridModule, placing them
		// between the id reference descriptors and the icon.
		ATTRIBUTES_TO_COPY.addAll(getAttributeDescriptors(IHybridModule.class));
		ATTRIBUTES_TO_COPY.add(new ClipboardAttributeDescriptor("gr:icon", "Icon", ModelDocAttributeType.APPEARANCE));
		
		ATTRIBUTES_TO_COPY.add(new ClipboardBooleanAttributeDescriptor("layout:singleLayout", "Single Layout", WebMLDocAttributeType.LAYOUT));        	
		ATTRIBUTES_TO_COPY.add(new ClipboardStyleRefAttributeDescriptor("layout:style", "Style", WebMLDocAttributeType.LAYOUT));        	
		ATTRIBUTES_TO_COPY.add(new ClipboardStyleRefAttributeDescriptor("layout:pageLayout", "Page Layout", WebMLDocAttributeType.LAYOUT));        	
		ATTRIBUTES_TO_COPY.add(new ClipboardStyleRefAttributeDescriptor("layout:gridLayout", "Grid Layout", WebMLDocAttributeType.LAYOUT));        	
		ATTRIBUTES_TO_COPY.add(new ClipboardStyleRefAttributeDescriptor("layout:frameLayout", "Frame Layout", WebMLDocAttributeType.LAYOUT));        	
		
		ATTRIBUTES_TO_COPY.add(new ClipboardStyleRefAttributeDescriptor("layout:cellLayout", "Cell Layout", WebMLDocAttributeType.LAYOUT));        	
		ATTRIBUTES_TO_COPY.add(new ClipboardStyleRefAttributeDescriptor("layout:attributeLayout", "Attribute Layout", WebMLDocAttributeType.LAYOUT));        	
		ATTRIBUTES_TO_COPY.add(new ClipboardStyleRefAttributeDescriptor("layout:fieldLayout", "Field Layout", WebMLDocAttributeType.LAYOUT));        	
		ATTRIBUTES_TO_COPY.add(new ClipboardStyleRefAttributeDescriptor("layout:linkLayout", "Link Layout", WebMLDocAttributeType.LAYOUT));        	
		
		ATTRIBUTES_TO_COPY.add(new ClipboardOrderAttributeDescriptor("linkedResourceOrder", "Linked Resource Order", null, WebMLDocAttributeType.LAYOUT));        			
		
		ATTRIBUTES_TO_COPY.addAll(XY_ATTRIBUTES_TO_COPY);
		
		CHILD_NODE_TYPES.put("Area", IArea.class);
		CHILD_NODE_TYPES.put("Page", IPage.class);
		CHILD_NODE_TYPES.put("MasterPage", IMasterPage.class);
		CHILD_NODE_TYPES.put("OperationGroup", IOperationGroup.class);
		CHILD_NODE_TYPES.put("OperationUnits", IOperationUnits.class);
		CHILD_NODE_TYPES.put("Property", IProperty.class); 		
		CHILD_NODE_TYPES.put("Comment", IComment.class);
		
		// OperationUnits also appears in CHILD_NODE_TYPES, so it is both an allowed and a required
		// child.
		REQUIRED_CHILD_NODE_TYPES.put("OperationUnits", IOperationUnits.class);
	}
	
	public HybridModuleClipboardHandler(
			Map<Class<? extends IMFElement>, IMFClipboardHandler> handlers, Class<? extends IMFElement> publicType) {
		super(handlers, publicType);
	}

	public Map<String, Class<? extends IMFElement>> getRequiredChildNodeTypesMap() {
		return REQUIRED_CHILD_NODE_TYPES;
	}

	public Map<String, Class<? extends IMFElement>> getChildNodeTypesMap() {
		return CHILD_NODE_TYPES;
	}

	@Override
	public List<IClipboardAttributeDescriptor> getAttributesToCopy() {
		return ATTRIBUTES_TO_COPY;
	}
	
	@Override
	public final Set<Class<? extends IMFElement>> getPublicTypes() {
		// Modifies the set returned by the superclass in place and returns it. Because the method
		// is final, subclasses cannot drop IOperationUnit from it.
		Set<Class<? extends IMFElement>> res = super.getPublicTypes();
		res.add(IOperationUnit.class);
		return res;
	}

	/**
	 * XPath test that matches only when the context node itself is a HybridModule element.
	 */
	public String getXPathCondition() {
		return "self::HybridModule";
	}
}
