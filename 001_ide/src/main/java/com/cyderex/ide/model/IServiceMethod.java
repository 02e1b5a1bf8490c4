package com.cyderex.ide.model;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.ide.core.IDataServiceMethodType;

/**
 * Implemented by the {@link com.cyderex.rtx.model.ServiceClass read-only model} of the <code>&lt;ServiceMethod></code>
 * <em>IFML Concept</em>.
 * 
 *
 */
public interface IServiceMethod extends IMFElement, IWebMLElement, IDataServiceRestrictionContainer, IGenericDefinitionReference<IActionDefinition> {

	/**
	 * The fully qualified (with a namespace prefix) name of the <code>&lt;ServiceMethod></code> IFML Concept
	 */
	public static final String QUALIFIED_NAME = "ServiceMethod";
	/**
	 * The name of the XML Attribute of the <code>&lt;ServiceMethod></code> IFML Concept which stores the
	 * {@link #getMethod() method type}.
	 * 
	 */
	public static final String METHOD_ATTRIBUTE_NAME = "method";
	/**
	 * The name of the XML Attribute in
	 * {@link #QUALIFIED_NAME the <code>&lt;ServiceMethod></code> IFML Concept} which stores a flag, indicating whether
	 * the method implementation has to be handled manually by the developer.
	 * 
	 */
	public static final String CUSTOM_BEHAVIOUR_ATTRIBUTE_NAME = "customBehaviour";
	/**
	 * The name of the XML Attribute in
	 * {@link #QUALIFIED_NAME the <code>&lt;ServiceMethod></code> IFML Concept} which stores the user association
	 * roles assigned to the method.
	 * 
	 */
	public static final String ASSIGNED_USER_ASSOCIATION_ROLES_ATTRIBUTE_NAME = "assignedUserAssociationRoles";

	/**
	 * Returns the {@link #CUSTOM_BEHAVIOUR_ATTRIBUTE_NAME custom behaviour flag} for the calling
	 * <code>&lt;ServiceMethod></code> element.
	 * 
	 * @return <code>true</code> if the method is custom behaviour
	 */
	boolean hasCustomBehaviour();

	/**
	 * Gets the domain class.
	 * @return the domain class.
	 */
	IDomainClass getDomainClass();

	/**
	 * Gets the IFML service class.
	 * @return the IFML service class. 
	 */
	IServiceClass getServiceClass();

	/**
	 * Gets the role.
	 * @return the role.
	 */
	IRole getRole();

	/**
	 * Gets the method.
	 * @return the method.
	 */
	IDataServiceMethodType getMethod();
	
	/**
	 * Gets the {@link #getParentServiceRole() parent service role}.
	 */
	@Override
	@Deprecated
	IMFElement getParentElement();

	/**
	 * Gets the parent element, that is the {@link IServiceRole service role} which owns the caller object through a
	 * <code>&lt;ServiceMethod></code> XML Element.
	 * 
	 * @return the <code>&lt;ServiceRole></code> IFML Concept containing the caller object.
	 */
	IServiceRole getParentServiceRole();
}
