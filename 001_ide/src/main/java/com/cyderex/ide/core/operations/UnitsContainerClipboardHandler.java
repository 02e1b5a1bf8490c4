package com.cyderex.ide.core.operations;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.operations.IClipboardAttributeDescriptor;
import com.cyderex.commons.mf.operations.IMFClipboardHandler;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.dom4j.Element;

/**
 * The Class UnitsContainerClipboardHandler.
 */
public abstract class UnitsContainerClipboardHandler extends	UnmodifiableWithoutIdClipboardHandler {

	/**
	 * Both collections are static, so every subclass and instance shares them, and a change to
	 * either is seen by all handlers.
	 */
	private static final Map<String, Class<? extends IMFElement>> CHILD_NODE_TYPES = new LinkedHashMap<String, Class<? extends IMFElement>>();
	private static final List<IClipboardAttributeDescriptor> ATTRIBUTES_TO_COPY = new ArrayList<IClipboardAttributeDescriptor>();
	
	/**
	 * Instantiates a new units container clipboard handler.
	 * 
	 * @param clipboardHandlers the clipboard handlers
	 * @param publicType the public type
	 */
	public UnitsContainerClipboardHandler(
			Map<Class<? extends IMFElement>, IMFClipboardHandler> clipboardHandlers,
			Class<? extends IMFElement> publicType) {
		super(clipboardHandlers, publicType);
	}
	
	/* (non-Javadoc)
	 * @see com.cyderex.commons.mf.operations.IMFClipboardHandler#getChildNodeTypesMap()
	 */
	public final Map<String, Class<? extends IMFElement>> getChildNodeTypesMap() {
		return CHILD_NODE_TYPES;
	}
	
	/* (non-Javadoc)
	 * @see com.cyderex.commons.mf.operations.IMFClipboardHandler#getAttributesToCopy()
	 */
	public final List<IClipboardAttributeDescriptor> getAttributesToCopy() {
		return ATTRIBUTES_TO_COPY;
	}
	
	/* (non-Javadoc)
	 * @see com.cyderex.commons.mf.operations.IMFClipboardHandler#getPublicType(org.dom4j.Element)
	 */
    @Override
	protected final Class<? extends IMFElement> getPublicType(Element child) {
		// retrieve type from child node types map 
		String childName = child.getQName().getQualifiedName();
		Map<String, Class<? extends IMFElement>> map = getChildNodeTypesMap();
		// A child name not found in the map, or a null map, falls back to the unit public type.
		// With an empty map every child is treated as a unit.
		Class<? extends IMFElement> publicType = map != null ? map.get(childName) : null;
		if (publicType == null) {
			// fall back to the unit type
			return getUnitPublicType();
		}
		return publicType;
	}

	/* (non-Javadoc)
	 * @see com.cyderex.commons.mf.operations.IMFClipboardHandler#getPublicTypes()
	 */
    @Override
	public final Set<Class<? extends IMFElement>> getPublicTypes() {
		// The unit public type is added to the superclass set before returning, so callers always
		// see it among the public types.
		Set<Class<? extends IMFElement>> res = super.getPublicTypes();
		res.add(getUnitPublicType());
		return res;
	}

    /**
     * Gets the unit public type.
     * 
     * @return the unit type
     */
    public abstract Class<? extends IMFElement> getUnitPublicType();	


}
