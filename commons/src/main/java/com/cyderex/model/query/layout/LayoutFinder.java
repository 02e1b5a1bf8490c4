/*
 * Turns each kind of layout lookup into a call to the layout model's getLayout, passing the
 * element, a layout type and the component type. It adds no logic of its own.
 */
package com.cyderex.model.query.layout;

import com.cyderex.model.layout.LayoutType;
import com.cyderex.model.query.AbstractLayoutModelExplorer;

import org.dom4j.Element;

/**
 * Finds the layouts configured for a component type in the style of an element.
 */
public class LayoutFinder {

	private final AbstractLayoutModelExplorer<?> layoutModel;

	public LayoutFinder(AbstractLayoutModelExplorer<?> layoutModel) {
		this.layoutModel = layoutModel;
	}

	public LayoutInfo findComponentLayout(Element element, String componentType) {
		return layoutModel.getLayout(element, LayoutType.COMPONENT, componentType);
	}

	/**
	 * Here the caller picks the layout type, while the other two methods fix COMPONENT or FRAME.
	 */
	public LayoutInfo findComponentPartLayout(Element element, String componentType, LayoutType partType) {
		return layoutModel.getLayout(element, partType, componentType);
	}

	public LayoutInfo findComponentFrameLayout(Element element, String componentType) {
		return layoutModel.getLayout(element, LayoutType.FRAME, componentType);
	}
}
