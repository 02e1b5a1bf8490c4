package com.cyderex.ide.model;

import com.cyderex.commons.mf.IMFElement;

import java.util.List;
import java.util.Set;

/**
 * This interface represents the tree package that is responsible for managing
 * all the information related to domain model.
 * <p>
 * Domain model is currently managed inside a tree package in ML diagrams, but
 * this does not necessary guarantee a tree design. This is the necessity to
 * have a "domain model package" definition that can manage all the information
 * related to the domain model and that appears as a unique element in the
 * editor.
 * <p>
 * The WebML DomainModel is defined as a package (@see {@link IWebMLElement}), 
 * interface compliant to be interpretated as a "domain model package". 
 * It contains:
 * <p>
 * <ul>
 * <li>DomainClasses ( @see {@link IDomainClassContainer}): packaged domain 
 * 				classes container;
 * <li>SubTypes (@see {@link ISubType}): subtype lists (this is due to 
 * 				the fact the subtype are defined outside from the official
 * 				contained tree because are referring to elements that are
 * 				defined in another tree);
 * <li>WebMLDomainClasses (@see {@link IDomainClass}): 
 * 				root (directly contained) domain classes;
 * <li>DataServices (@see {@link IDataServices}): 
 * 				data services information;
 * <li>Databases (@see {@link IDatabase}): database information;
 * <li>Associations (@see {@link IAssociation}): 
 * 				representation of the contained associations;
 * <li>Generalization (@see {@link IGeneralization}): 
 * 				representation of the contained generalization;
 * <li>UserServices (@see {@link IUserServices}): 
 * 				user services information.
 * </ul>
 * <p>
 * System should provide a method that returns all the associations (root and contained),
 * the cost in terms of performances for this method should be zero, any data
 * structure may be used in order to reach this job.
 * <p>
 * Namespace management will be demanded to Domain Class / Packages management.
 * <p>
 * Params management will be demanded to domain classes and packages.
 * <p>
 * In order to prevent duplication of domain class names through different
 * levels of the model, all the domain class name validations methods will be
 * demanded to the DomainClassContainer and redirected to the focused domain
 * class container.
 * <p>
 * Provide a list of domain class, not ordered.
 * <p>
 * Incoming domain class association should be managed starting from the domain
 * model as root tree package.
 * <p>
 * Element retrieval by ID search should be started from the domain model as
 * main root tree package.
 * 
 */
public interface IDomainModel extends IMFElement, IDomainClassContainer, IUMLRealmDefiner, IDataSynchronizer {

	/**
	 * Unprefixed element name of the model root. Through IDataSynchronizer, the dataSync
	 * attributes apply to the whole model as well as to each domain class.
	 */
	public static final String QUALIFIED_NAME = "DomainModel";

	/**
	 * Returned as a Set, so an association reachable from several classes appears once. No order
	 * is implied.
	 */
	Set<IAssociation> getAssociationSet();

	/**
	 * Subtypes are held at model level, beside the class containers rather than inside them.
	 */
	List<ISubType> getSubTypeList();

	/**
	 * A model can hold several databases, while data services and user services are single
	 * elements.
	 */
	List<IDatabase> getDatabaseList();

	/**
	 * The data services settings element of this model.
	 */
	IDataServices getDataServices();

	/**
	 * The user services settings element of this model.
	 */
	IUserServices getUserServices();

}
