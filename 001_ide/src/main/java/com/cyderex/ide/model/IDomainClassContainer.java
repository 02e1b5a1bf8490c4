package com.cyderex.ide.model;

import com.cyderex.commons.mf.IMFElement;

import java.util.Collection;
import java.util.List;

/**
 * The interface represents the containers that can host domain classes and
 * packages.
 * <p>
 * The WebML DomainModel package is a domain class container (@see
 * {@link IDomainClassContainer}), in order to support the concept of modeling
 * the logical objects and object relationships representing real world concepts
 * to be supported by some generated application.
 * <p>
 * A domain class container subtree is composed by:
 * <p>
 * <ul>
 * <li>DomainClass, that are classes that models concepts from the real world, 
 * 				for the sake of data persistence, extraction, retrieval 
 * 				and storage (parentIWebMLElement interface compliant's)
 * <li>Packages that represents a grouping unit to be used for domain classes
 * 				organization (parent IWebMLElement interface compliant's)
 * </ul>
 * <p>
 * Params management will be demanded to Domain Class management.
 * <p>
 * Namespace management will be demanded to Domain Class / Packages management.
 * <p>
 * The management of "selected" and "active" domain class will be demanded to
 * Domain Class management. This means that there's a back reference from the
 * domain class to the parent container.
 * <p>
 * Provide a list of domain class related to the represented subtree, sorted by
 * internal criteria. This should be done providing a method to get a domain
 * class that is sorted by generalization criteria: for every accessed domain
 * class go recursively in the sub subtree and get all the sub domain class
 * (recursively). This is necessary because of some property used by the runtime
 * generator and for the editor to be used (Isolation level to be resolved, for
 * instance.)
 * <p>
 * Provide a list of domain class, not ordered.
 * 
 */
public interface IDomainClassContainer extends IMFElement, IWebMLElement {

	/**
	 * Packages are listed apart from classes. Walking packages is needed to reach the classes
	 * nested in them.
	 */
	List<IPackage> getPackageList();

	/**
	 * Classes held directly by this container.
	 */
	List<IDomainClass> getDomainClassList();

	/**
	 * Returned as a Collection, not a List, so this signature promises no order. Callers must not
	 * rely on generalization ordering here.
	 */
	Collection<IDomainClass> getAllDomainClasses();

}
