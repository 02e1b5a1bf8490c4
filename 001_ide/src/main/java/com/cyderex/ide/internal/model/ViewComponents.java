/*
 * Wraps the ViewComponents element and lists its children as view components.
 */
package com.cyderex.ide.internal.model;

import com.cyderex.ide.model.IViewComponent;
import com.cyderex.ide.model.IViewComponents;

import java.util.List;

import org.dom4j.Element;
import org.dom4j.QName;

public final class ViewComponents extends WebMLElement implements IViewComponents {
	/**
	 * Qualified name of the ViewComponents element, built through getQName.
	 */
	public final static QName QNAME = getQName("ViewComponents");
	private final static Class<IViewComponents> PUBLIC_TYPE = IViewComponents.class;
	
	public ViewComponents(Element elem, String modelId) {
		super(elem, modelId);
	}
	
	public final Class<IViewComponents> getPublicType() {
		return PUBLIC_TYPE;
	}

	public final List<IViewComponent> getPluginComponentList() {
		// Returns every child element without type filtering, unlike the filtered lists in
		// ViewComponent.
		return selectElements("*", null);
	}
}
