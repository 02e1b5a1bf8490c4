package com.cyderex.ide.model;

import com.cyderex.commons.mf.IMFElement;

import java.util.List;

/**
 * Implemented by the {@link com.cyderex.rtx.model.ServiceRole read-only model} of the <code>&lt;ServiceRole></code>
 * <em>IFML Concept</em>.
 * 
 *
 */
public interface IServiceRole extends IMFElement, IWebMLElement, IDataServiceRestrictionContainer {

	/**
	 * The fully qualified (with a namespace prefix) name of the <code>&lt;ServiceRole></code> IFML Concept
	 */
	public static final String QUALIFIED_NAME = "ServiceRole";
	/**
	 * The name of the XML Attribute in {@link #QUALIFIED_NAME the <code>&lt;ServiceRole></code> IFML Concept} which
	 * references the {@link IRole role} for this service, identifying the caller's working role
	 * 
	 */
	public static final String ROLE_ATTRIBUTE_NAME = "role"; //$NON-NLS-1$

	/**
	 * Returns the {@link #ROLE_ATTRIBUTE_NAME ID of the role} to which the caller object is associated
	 * 
	 * @return the role's ID
	 */
	String getRoleId();

	/**
	 * Returns this <code>&lt;ServiceRole></code>'s {@link IRole}
	 * 
	 * @return the <code>&lt;Role></code> IFML Concept to which this <code>&lt;ServiceRole></code> refers
	 */
	IRole getRole();

	/**
	 * Returns this <code>&lt;ServiceRole></code>'s {@link IDomainClass}
	 * 
	 * @return the domain class
	 */
	IDomainClass getDomainClass();

	/**
	 * Returns this <code>&lt;ServiceRole></code>'s direct children {@link IServiceMethod}
	 * 
	 * @return the list of children <code>&lt;ServiceMethod></code> IFML Concepts
	 */
	List<IServiceMethod> getServiceMethodList();

	/**
	 * Returns this <code>&lt;ServiceRole></code>'s parent element, that is the <code>&lt;ServiceClass></code> which
	 * owns this object through a <code>&lt;ServiceRole></code> XML Element
	 */
	@Override
	@Deprecated
	IMFElement getParentElement();

	/**
	 * Returns the owning ServiceClass with its proper type. Use this instead of the deprecated
	 * getParentElement(), which yields the same parent only as an IMFElement and forces a cast.
	 * The referenced role is reached through getRole() or getRoleId(), not through this parent.
	 */
	IServiceClass getParentServiceClass();
}
