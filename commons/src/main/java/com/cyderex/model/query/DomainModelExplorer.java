package com.cyderex.model.query;

import com.cyderex.model.elements.AssociationElements;
import com.cyderex.model.elements.DomainClassElements;
import com.cyderex.model.elements.RoleElements;
import com.cyderex.model.problems.IllegalIdException;
import com.cyderex.model.problems.MalformedModelException;
import com.google.common.base.Optional;
import com.google.common.base.Splitter;
import com.google.common.collect.Lists;

import java.util.Iterator;
import java.util.List;

import org.dom4j.Element;

/**
 * Queries over the domain model: classes, their hierarchy, attributes and association roles. A
 * direct role (AssociationRole1) goes from the association's source class to its target class,
 * the inverse role (AssociationRole2) the other way.
 */
public class DomainModelExplorer {

	private final Explorer explorer;

	public DomainModelExplorer(Explorer explorer) {
		this.explorer = explorer;
	}

	private List<Element> all(String name) {
		List<Element> result = Lists.newArrayList();
		Element project = explorer.getContext().getProject();
		if (project != null) {
			collect(project, name, result);
		}
		return result;
	}

	private static void collect(Element element, String name, List<Element> result) {
		for (Iterator<?> it = element.elementIterator(); it.hasNext();) {
			Element child = (Element) it.next();
			if (name.equals(child.getQualifiedName())) {
				result.add(child);
			}
			collect(child, name, result);
		}
	}

	public List<Element> getAllDomainClasses() {
		return all("Class");
	}

	public List<Element> getAllPackages() {
		return all("Package");
	}

	public List<Element> getAllAssociations() {
		return all("Association");
	}

	public Optional<Element> getSuperDomainClass(Element domainClass) {
		Optional<Element> generalization = DomainClassElements.getOutgoingGeneralization(domainClass);
		if (!generalization.isPresent()) {
			return Optional.absent();
		}
		return explorer.getByIdOptional(generalization.get(), "superClass");
	}

	/** The class followed by its super classes, nearest first. */
	public List<Element> getSuperDomainClassHierarchy(Element domainClass) {
		List<Element> result = Lists.newArrayList();
		for (Element c = domainClass; c != null && !result.contains(c); c = getSuperDomainClass(c).orNull()) {
			result.add(c);
		}
		return result;
	}

	/** The attributes of the class and of its super classes, the inherited ones first. */
	public List<Element> getAttributes(Element domainClass) {
		List<Element> result = Lists.newArrayList();
		for (Element c : Lists.reverse(getSuperDomainClassHierarchy(domainClass))) {
			result.addAll(DomainClassElements.getAttributes(c));
		}
		return result;
	}

	/** The key attributes, which a sub class inherits from the root of its hierarchy. */
	public List<Element> getKeyAttributes(Element domainClass) {
		List<Element> hierarchy = getSuperDomainClassHierarchy(domainClass);
		return DomainClassElements.getKeyAttributes(hierarchy.get(hierarchy.size() - 1));
	}

	public Element getSourceDomainClass(Element role) {
		Element association = RoleElements.getAssociation(role);
		return RoleElements.isInverse(role) ? AssociationElements.getTarget(association)
				: AssociationElements.getSource(association);
	}

	public Element getTargetDomainClass(Element role) {
		Element association = RoleElements.getAssociation(role);
		return RoleElements.isInverse(role) ? AssociationElements.getSource(association)
				: AssociationElements.getTarget(association);
	}

	public Element getOppositeRole(Element role) {
		Element association = RoleElements.getAssociation(role);
		return RoleElements.isInverse(role) ? AssociationElements.getDirectRole(association)
				: AssociationElements.getInverseRole(association);
	}

	private List<Element> allRoles() {
		List<Element> result = Lists.newArrayList();
		for (Element association : getAllAssociations()) {
			result.add(AssociationElements.getDirectRole(association));
			result.add(AssociationElements.getInverseRole(association));
		}
		result.removeAll(java.util.Collections.singleton(null));
		return result;
	}

	/** The roles that start from the class or from one of its super classes. */
	public List<Element> getOutgoingRoles(Element domainClass) {
		List<Element> hierarchy = getSuperDomainClassHierarchy(domainClass);
		List<Element> result = Lists.newArrayList();
		for (Element role : allRoles()) {
			if (hierarchy.contains(getSourceDomainClass(role))) {
				result.add(role);
			}
		}
		return result;
	}

	/** The roles that end on the class or on one of its super classes. */
	public List<Element> getIncomingRoles(Element domainClass) {
		List<Element> hierarchy = getSuperDomainClassHierarchy(domainClass);
		List<Element> result = Lists.newArrayList();
		for (Element role : allRoles()) {
			if (hierarchy.contains(getTargetDomainClass(role))) {
				result.add(role);
			}
		}
		return result;
	}

	/** The roles that end on the class itself. */
	public List<Element> getDirectIncomingRoles(Element domainClass) {
		List<Element> result = Lists.newArrayList();
		for (Element role : allRoles()) {
			if (domainClass.equals(getTargetDomainClass(role))) {
				result.add(role);
			}
		}
		return result;
	}

	/** The associations whose source is the class. */
	public List<Element> getOutgoingAssociations(Element domainClass) {
		List<Element> result = Lists.newArrayList();
		for (Element association : getAllAssociations()) {
			if (domainClass.equals(AssociationElements.getSource(association))) {
				result.add(association);
			}
		}
		return result;
	}

	/**
	 * The role named by an expression: a role id, or a path of role ids separated by dots, in
	 * which case the last one is returned.
	 * 
	 * @throws IllegalIdException for an id no element has
	 * @throws MalformedModelException when an id is not that of a role
	 */
	public Element getRoleByExpression(String expression) {
		Element role = null;
		for (String id : Splitter.on('.').trimResults().omitEmptyStrings().split(expression)) {
			role = explorer.getById(id);
			if (!RoleElements.is(role)) {
				throw new MalformedModelException("'" + id + "' is not an association role");
			}
		}
		if (role == null) {
			throw new IllegalIdException(expression);
		}
		return role;
	}
}
