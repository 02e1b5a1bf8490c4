/*
 * Models a generalization between domain classes as a model connection that exposes its superclass
 * and a list of join columns.
 */
package com.cyderex.ide.model;

import com.cyderex.commons.mf.IMFElement;

import java.util.List;

/**
 * Represents a generalization relationship between domain classes.
 * 
 */
public interface IGeneralization extends IMFElement, IWebMLElement, IWebMLConnection {

	public static final String QUALIFIED_NAME = "Generalization";

	/**
	 * Attribute key that holds the superclass reference.
	 */
	public static final String SUPER_DOMAIN_CLASS_ATTRIBUTE_NAME = "superClass";

	public IDomainClass getSuperDomainClass();

	public List<IJoinColumn> getJoinColumnList();
}
