/*
 * Wraps a layout:ComponentConfiguration element as a layout element. It reports
 * IComponentConfiguration as its public type and adds no further behaviour.
 */
package com.cyderex.ide.internal.model;

import com.cyderex.ide.model.IComponentConfiguration;

import org.dom4j.Element;
import org.dom4j.QName;

public final class ComponentConfiguration extends LayoutElement implements IComponentConfiguration {
	/**
	 * @AllowConstant qname
	 */
	public static final QName QNAME = getQName("layout:ComponentConfiguration");
	private static final Class<IComponentConfiguration> PUBLIC_TYPE = IComponentConfiguration.class;

	public ComponentConfiguration(Element elem, String modelId) {
		super(elem, modelId);
	}

	/**
	 * @AllowFinal
	 */
	@Override
	public final Class<IComponentConfiguration> getPublicType() {
		return PUBLIC_TYPE;
	}
}
