/*
 * Role element that overrides the property list to return IProperty entries.
 */
package com.cyderex.ide.model;

import com.cyderex.commons.mf.IMFElement;

import java.util.List;

public interface IRole extends IMFElement, IWebMLElement {

	public static final String QUALIFIED_NAME = "Role";

	@Override
	public List<IProperty> getPropertyList();
}
