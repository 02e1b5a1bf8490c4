/*
 * A provider element that owns a list of XSD resources, under the qualified name XsdProvider.
 */
package com.cyderex.ide.model;

import com.cyderex.commons.mf.IMFElement;

import java.util.List;

public interface IXsdProvider extends IMFElement, IWebMLElement {

	public static final String QUALIFIED_NAME = "XsdProvider";
	
	List<IXsdResource> getXsdResourceList();
	

}
