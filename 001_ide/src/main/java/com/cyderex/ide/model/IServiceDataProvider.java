/*
 * Generic service data provider with a type attribute and properties returned as IProperty
 * entries.
 */
package com.cyderex.ide.model;

import com.cyderex.commons.mf.IMFElement;

import java.util.List;

public interface IServiceDataProvider extends IMFElement, IWebMLElement {

	public static final String QUALIFIED_NAME = "ServiceDataProvider";

	public static final String TYPE_ATTRIBUTE_NAME = "type";

	@Override
	public List<IProperty> getPropertyList();

}
