/*
 * Navigates domain model XML held as dom4j elements, resolving class ids through a caller-supplied
 * map from id to domain class element. One pair of methods maps an association or association role
 * to its source or target class, and an inverse role swaps the two ends. The other methods walk a
 * class's single Generalization chain upward via the superClass id. They collect attributes,
 * collect ancestor classes, find the key attribute id, or test whether a class with id "User" is
 * reached. Each walk stops at a class already seen, so a cyclic chain ends, and also stops at a
 * superclass id missing from the map.
 */
package com.cyderex.ide.core.mobile;

import com.google.common.base.Preconditions;
import com.google.common.collect.Sets;
import com.cyderex.commons.dom4j.Elements;
import com.cyderex.model.elements.AssociationElements;
import com.cyderex.model.elements.RoleElements;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.dom4j.Element;

final class DomainClassHelper {

	/**
	 * A role is resolved to its association plus its inverse flag, and an inverse role swaps the
	 * ends. For example, with sourceClass="A" and targetClass="B", the source of an inverse role
	 * is the element mapped to "B". Returns null when the id is not in the map.
	 */
	static Element getSourceDomainClass(Element assocOrRole, Map<String, Element> domainClassById) {
		Element assoc;
		boolean invert;
		if (RoleElements.is(assocOrRole)) {
			assoc = RoleElements.getAssociation(assocOrRole);
			invert = RoleElements.isInverse(assocOrRole);
		} else {
			assoc = assocOrRole;
			invert = false;
		}
		Preconditions.checkArgument(AssociationElements.is(assoc), "Element is not an association nor an association role - %s", assocOrRole);
		if (invert) {
			return domainClassById.get(assoc.attributeValue("targetClass"));
		}
		return domainClassById.get(assoc.attributeValue("sourceClass"));
	}

	/**
	 * Mirror of getSourceDomainClass: a plain association or a direct role gives the targetClass
	 * end, and an inverse role gives the sourceClass end.
	 */
	static Element getTargetDomainClass(Element assocOrRole, Map<String, Element> domainClassById) {
		Element assoc;
		boolean invert;
		if (RoleElements.is(assocOrRole)) {
			assoc = RoleElements.getAssociation(assocOrRole);
			invert = RoleElements.isInverse(assocOrRole);
		} else {
			assoc = assocOrRole;
			invert = false;
		}
		Preconditions.checkArgument(AssociationElements.is(assoc), "Element is not an association nor an association role - %s", assocOrRole);
		if (invert) {
			return domainClassById.get(assoc.attributeValue("sourceClass"));
		}
		return domainClassById.get(assoc.attributeValue("targetClass"));
	}

	/**
	 * Returns a collection with all domain classes attributes. The given domain class generalizations are considered.
	 * 
	 * @param domainClass - the domain class to use to collect attribute.
	 * @param domainClassById - a map with key the id of the domain class and value the domain class itself.
	 * @return collection with all domain classes attributes.
	 */
	public static Collection<Element> getAllAttributes(final Element domainClass, final Map<String, Element> domainClassById) {
		// A set, so an attribute element reached twice appears once; its iteration order does not
		// follow the XML.
		Collection<Element> attributes = Sets.newHashSet();
		fillAllAttributes(attributes, domainClass, domainClassById, new HashSet<Element>());
		return Collections.unmodifiableCollection(attributes);
	}

	/**
	 * Marks the class visited before adding its Attribute children and recursing to the
	 * superclass, so a Generalization cycle returns instead of recursing forever.
	 */
	private static void fillAllAttributes(final Collection<Element> attributes, final Element dClass,
	                                      final Map<String, Element> domainClassById, final Set<Element> visitedDomainClasses) {
		if (visitedDomainClasses.contains(dClass) || (dClass == null)) {
			return;
		}

		visitedDomainClasses.add(dClass);

		attributes.addAll(Elements.elements(dClass, "Attribute"));

		Element genEl = dClass.element("Generalization");
		if (genEl != null) {
			Element superDomainClass = domainClassById.get(genEl.attributeValue("superClass"));
			fillAllAttributes(attributes, superDomainClass, domainClassById, visitedDomainClasses);
		}
	}

	/**
	 * Returns true if dClass itself or any ancestor has id "User". The caller supplies the visited
	 * set and this method fills it, so a set reused across calls makes already-seen classes return
	 * false.
	 */
	public static boolean isGeneralizationOfUserClass(final Element dClass, final Map<String, Element> domainClassById, final Set<Element> visitedDomainClasses) {
		// a generalization may point to a super class missing from the map
		if (dClass == null || visitedDomainClasses.contains(dClass))
			return false;
		visitedDomainClasses.add(dClass);

		String id = dClass.attributeValue("id");
		
		if("User".equals(id)){
			return true;
		}
		
		Element genEl = dClass.element("Generalization");
		if (genEl != null) {
			Element superDomainClass = domainClassById.get(genEl.attributeValue("superClass"));
			return isGeneralizationOfUserClass(superDomainClass, domainClassById, visitedDomainClasses);
		}
		return false;
	}
	
	/**
	 * Returns dClass plus every ancestor reachable through the map, as a modifiable set; a null
	 * dClass gives an empty set.
	 */
	public static Collection<Element> getAllDomainClasses(final Element dClass, final Map<String, Element> domainClassById) {
		Collection<Element> allDomainClasses = Sets.newHashSet();
		doFillDomainClasses(allDomainClasses, dClass, domainClassById);
		return allDomainClasses;
	}
	
	private static void doFillDomainClasses(final Collection<Element> allDomainClasses, final Element dClass, final Map<String, Element> domainClassById) {
		// The result set doubles as the visited set, so no separate tracking is needed to stop on
		// a cycle.
		if (allDomainClasses.contains(dClass) || (dClass == null))
			return;
		allDomainClasses.add(dClass);
		Element gEl = dClass.element("Generalization");
		if (gEl != null) {
			Element superDomainClass = domainClassById.get(gEl.attributeValue("superClass"));
			doFillDomainClasses(allDomainClasses, superDomainClass, domainClassById);
		}
	}

	/**
	 * Retrieves the key attribute id of the given domain class.
	 * 
	 * @param domainClass - the domain class.
	 * @param domainClassById - table of domain class elements.
	 * @return the id of the domain class key attribute.
	 */
	public static String getKeyAttributeId(final Element domainClass, final Map<String, Element> domainClassById) {
		// The nearest class wins: a key attribute declared on dClass hides one declared on any
		// superclass.
		return doGetKeyAttributeId(domainClass, domainClassById, new HashSet<Element>());
	}

	private static String doGetKeyAttributeId(final Element dClass, final Map<String, Element> domainClassById, final Set<Element> visitedDomainClasses) {
		if ((dClass == null) || visitedDomainClasses.contains(dClass)) {
			return null;
		}

		visitedDomainClasses.add(dClass);

		// Only the exact attribute value "true" marks a key, and the first such attribute in
		// document order is taken. Returns null when no class in the chain has one.
		for (Element attrEl : Elements.elements(dClass, "Attribute")) {
			if ("true".equals(attrEl.attributeValue("key"))) {
				return attrEl.attributeValue("id");
			}
		}

		Element genEl = dClass.element("Generalization");
		if (genEl != null) {
			Element superDomainClass = domainClassById.get(genEl.attributeValue("superClass"));
			return doGetKeyAttributeId(superDomainClass, domainClassById, visitedDomainClasses);
		}
		return null;
	}
}
