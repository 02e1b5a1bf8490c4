/*
 * Wraps a DOM element as a WebML Roles node that reports IRoles as its public type and returns its
 * child Role elements as IRole objects.
 */
package com.cyderex.ide.internal.model;

import com.cyderex.ide.model.IRole;
import com.cyderex.ide.model.IRoles;

import java.util.List;

import org.dom4j.Element;
import org.dom4j.QName;

public final class Roles extends WebMLElement implements IRoles {

	public Roles( Element elem, String modelId ) {
		super(elem, modelId);
	}
	
	/**
	 * Return the XMLName that characterizes this WebML element.
	 */
	public static final QName QNAME = getQName( "Roles" );
	
	private static final Class<IRoles> PUBLIC_TYPE = IRoles.class;
	
	public final Class<IRoles> getPublicType() {
		return PUBLIC_TYPE;
	}
	
	/**
	 * The relative path "Role" matches only direct children of the wrapped element, and null
	 * passes no XPath variable bindings.
	 */
	public final List<IRole> getRoleList() {
		return selectElements( "Role", null );
	}
	
}
