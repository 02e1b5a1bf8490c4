/*
 * Describes a domain class in the model, with the attribute keys for its stored settings and
 * accessors for its attributes, its superclass and ancestors, and the associations and
 * generalizations that link it to other classes. It also inherits data synchronization keys,
 * validation rules and an x/y position.
 */
package com.cyderex.ide.model;

import com.cyderex.commons.mf.IMFElement;

import java.util.List;

/**
 * The interface represents an entity that models concepts from the real world,
 * for the sake of data persistence, extraction, retrieval and storage.
 * 
 */
public interface IDomainClass extends IMFElement, IWebMLElement, IDataSynchronizer, IVRulesContainer, IWebMLXYElement {

	public static final String QUALIFIED_NAME = "Class";

	public static final String ATTRIBUTE_ORDER_ATTRIBUTE_NAME = "attributeOrder";

	public static final String SINGLETON_ATTRIBUTE_NAME = "singleton";

	/**
	 * The stored key is serverClass, even though the constant name says it holds an id.
	 */
	public static final String SERVER_CLASS_ID_ATTRIBUTE_NAME = "serverClass";

	public static final String SERVER_RESOURCE_ATTRIBUTE_NAME = "serverResource";

	public static final String SERVER_RESOURCE_METHODS_ATTRIBUTE_NAME = "serverResourceMethods";

	IDomainClass getSuperDomainClass();

	List<IAttribute> getAttributeList();

	List<IAttribute> getGraphAttributeList();

	List<IAttribute> getAllAttributeList();

	List<IDomainClass> getAncestorDomainClassList();

	/**
	 * Deprecated, so callers get a compiler warning.
	 */
	@Deprecated
	boolean isSubDomainClass();

	boolean hasDerivationQuery();

	boolean isDerived();

	boolean isSingleton();

	boolean isExposedAsDataService();

	boolean hasVRules();

	List<IAssociation> getOutgoingAssociationList();

	List<IAssociation> getIncomingAssociationList();

	/**
	 * A single generalization is returned here, while incoming generalizations come as a list, so
	 * a class has at most one outgoing generalization and can have many incoming ones.
	 */
	IGeneralization getGeneralization();

	List<IGeneralization> getIncomingGeneralizationList();

}
