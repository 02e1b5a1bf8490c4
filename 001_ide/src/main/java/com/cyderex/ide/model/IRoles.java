/*
 * Grouping element for roles, returned as a list.
 */
package com.cyderex.ide.model;

import com.cyderex.commons.mf.IMFElement;

import java.util.List;

public interface IRoles extends IMFElement, IWebMLElement {

	public static final String QUALIFIED_NAME = "Roles";

	public List<IRole> getRoleList();
}
