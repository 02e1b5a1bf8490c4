/*
 * Element that refers to roles through a roles attribute.
 */
package com.cyderex.ide.model;

import com.cyderex.commons.mf.IMFElement;

public interface IRolesReference extends IMFElement, IWebMLElement {

	public static final String ROLES_ATTRIBUTE_NAME = "roles";

}
