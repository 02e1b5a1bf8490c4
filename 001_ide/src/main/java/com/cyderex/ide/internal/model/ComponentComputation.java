/*
 * Wraps a ComponentComputation element. It stores the id of a page component in its componentId
 * attribute and resolves that id to the component on request.
 */
package com.cyderex.ide.internal.model;

import com.cyderex.ide.model.IComponentComputation;
import com.cyderex.ide.model.IPageComponent;

import org.dom4j.Element;
import org.dom4j.QName;

public final class ComponentComputation extends WebMLElement implements IComponentComputation {
	/**
	 * @AllowConstant qname
	 */
	public static final QName QNAME = getQName("ComponentComputation");
	private static final Class<IComponentComputation> PUBLIC_TYPE = IComponentComputation.class;

	public ComponentComputation(Element elem, String modelId) {
		super(elem, modelId);
	}

	/**
	 * @AllowFinal
	 */
	@Override
	public final Class<IComponentComputation> getPublicType() {
		return PUBLIC_TYPE;
	}

	/**
	 * @AllowFinal
	 */
	@Override
	public final IPageComponent getPageComponent() {
		// Resolves the id read by getPageComponentId. If the element found is not a page
		// component, the cast throws ClassCastException.
		return (IPageComponent) getElementById(getPageComponentId());
	}

	/**
	 * @AllowFinal
	 */
	@Override
	public final String getPageComponentId() {
		// Returns the raw attribute text, which getPageComponent uses for its lookup.
		return valueOf("@componentId");
	}
}
