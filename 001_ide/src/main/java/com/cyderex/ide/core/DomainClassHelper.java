/*
 * Walks the generalization chain and associations of domain classes to collect inherited
 * attributes, relationships, association roles and subclasses. Most methods build on
 * getAncestorEntitiesAndSelf, which returns the chain root first and ending with the given class;
 * the other methods concatenate per-class results in that order. getSubEntitiesAndSelf goes the
 * other way, building a parent-to-children map over every Class element and gathering descendants
 * recursively. Results are new mutable lists, except the shared empty list that the two attribute
 * methods return for a null class.
 */
package com.cyderex.ide.core;

import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.cyderex.ide.model.IAssociation;
import com.cyderex.ide.model.IAssociationRole;
import com.cyderex.ide.model.IAttribute;
import com.cyderex.ide.model.IDomainClass;
import com.cyderex.ide.model.IGeneralization;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class DomainClassHelper {
	private DomainClassHelper() {}

	public static final List<IAttribute> getKeyAttributes(IDomainClass dClass) {
		if (dClass == null) {
			return Collections.emptyList();
		}
		// Key attributes come only from the root of the hierarchy, not from the given class or any
		// middle class. An attribute counts as a key only when its @key value is exactly the
		// string true.
		List<IAttribute> atts = getTopAncestorEntity(dClass).selectElements("Attribute");
		List<IAttribute> keyAtts = new ArrayList<IAttribute>(1);
		for (IAttribute attr : atts) {
			if ("true".equals(attr.valueOf("@key"))) {
				keyAtts.add(attr);
			}
		}
		return keyAtts;
	}

	public static final List<IAttribute> getNonKeyAttributes(IDomainClass dClass) {
		if (dClass == null) {
			return Collections.emptyList();
		}
		List<IAttribute> nonKeyAtts = new ArrayList<IAttribute>(1);
		// Unlike getKeyAttributes, this scans every class in the chain, root first. It keeps each
		// attribute whose @key value is anything other than true.
		List<IDomainClass> hierarchy = DomainClassHelper.getAncestorEntitiesAndSelf(dClass);
		for (IDomainClass ent : hierarchy) {
			List<IAttribute> atts = ent.selectElements("Attribute");
			for (IAttribute attr : atts) {
				if (!"true".equals(attr.valueOf("@key"))) {
					nonKeyAtts.add(attr);
				}
			}
		}
		return nonKeyAtts;
	}
	public static IDomainClass getTopAncestorEntity(IDomainClass dClass) {
		List<IDomainClass> hierarchy = DomainClassHelper.getAncestorEntitiesAndSelf(dClass);
		// Index 0 always exists because the list holds at least the given class; it is that class
		// itself when no superclass is found.
		return hierarchy.get(0);
	}
	public static final List<IDomainClass> getAncestorEntitiesAndSelf(IDomainClass dClass) {
		List<IDomainClass> hierarchy = new ArrayList<IDomainClass>();

		// initial check & first update
		IDomainClass tempEntity = dClass;
		// The given class goes in first and stays last, because ancestors are inserted at the
		// front; for C extends B extends A, the result is A, B, C.
		hierarchy.add(tempEntity);

		// walk up the generalizations, prepending each super class
		while ((tempEntity = (IDomainClass) dClass.getElementById(tempEntity.valueOf("Generalization/@superClass"))) != null) {
			// When the chain leads back to a class already in the hierarchy, the walk stops and
			// reports to stderr, so no class is added twice.
			if (hierarchy.contains(tempEntity)) {
				System.err.println("Class " + dClass.valueOf("@id") + " has loop generalization");
				break;
			}
			// The walk ends once getElementById on dClass returns null for the superClass id of
			// the current class.
			hierarchy.add(0, tempEntity);
		}
		return hierarchy;
	}
	public static List<IAssociation> getAllOutgoingRelationships(IDomainClass dClass) {
		List<IAssociation> allRels = new ArrayList<IAssociation>();

		for (IDomainClass tempEntity : getAncestorEntitiesAndSelf(dClass)) {
			// Associations are appended per class in hierarchy order, so an association listed by
			// more than one class in the chain appears more than once.
			allRels.addAll(tempEntity.getOutgoingAssociationList());
		}
		return allRels;
	}
	public static List<IAssociationRole> getDirectOutgoingAssociationRoles(IDomainClass dClass) {
		List<IAssociationRole> roles = new ArrayList<IAssociationRole>();
		// Outgoing associations contribute their first role and incoming ones their second;
		// getDirectIncomingAssociationRoles takes the opposite role from each list.
		for (IAssociation rel : dClass.getOutgoingAssociationList()) {
			roles.add(rel.getAssociationRole1());
		}
		for (IAssociation rel : dClass.getIncomingAssociationList()) {
			roles.add(rel.getAssociationRole2());
		}
		return roles;
	}
	public static List<IAssociationRole> getAllOutgoingAssociationRoles(IDomainClass dClass) {
		List<IAssociationRole> roles = new ArrayList<IAssociationRole>();
		// Roles are gathered per class, root first, with duplicates kept.
		for (IDomainClass ent : DomainClassHelper.getAncestorEntitiesAndSelf(dClass))
			roles.addAll(getDirectOutgoingAssociationRoles(ent));
		return roles;

	}
	public static List<IAssociation> getAllIncomingRelationships(IDomainClass dClass) {
		List<IAssociation> allRels = new ArrayList<IAssociation>();
		for (IDomainClass tempEntity : getAncestorEntitiesAndSelf(dClass)) {
			allRels.addAll(tempEntity.getIncomingAssociationList());
		}
		return allRels;
	}
	public static List<IAssociationRole> getDirectIncomingAssociationRoles(IDomainClass dClass) {
		List<IAssociationRole> roles = new ArrayList<IAssociationRole>();
		for (IAssociation rel : dClass.getIncomingAssociationList()) {
			roles.add(rel.getAssociationRole1());
		}
		for (IAssociation rel : dClass.getOutgoingAssociationList()){
			roles.add(rel.getAssociationRole2());
		}
		return roles;
	}
	public static List<IAssociationRole> getAllIncomingAssociationRoles(IDomainClass dClass) {
		List<IAssociationRole> roles = new ArrayList<IAssociationRole>();
		for (IDomainClass ent : DomainClassHelper.getAncestorEntitiesAndSelf(dClass))
			roles.addAll(getDirectIncomingAssociationRoles(ent));
		return roles;
	}
	public static final List<IDomainClass> getSubEntitiesAndSelf(IDomainClass dClass) {
		Map<IDomainClass, Set<IDomainClass>> childEntities = Maps.newHashMap();
		// Each Class element returned through dClass is scanned once to map each superclass to its
		// direct subclasses. Classes without a generalization or a resolved superclass stay out of
		// the map.
		for (IDomainClass tempEntity : dClass.<IDomainClass>getElementsByQualifiedName("Class")) {
			IGeneralization gen = tempEntity.getGeneralization();
			if (gen != null) {
				IDomainClass parentEntity = gen.getSuperDomainClass();
				if (parentEntity != null) {
					Set<IDomainClass> children = childEntities.get(parentEntity);
					if (children == null) {
						children = Sets.newHashSet();
						childEntities.put(parentEntity, children);
					}
					children.add(tempEntity);
				}
			}
		}
		Set<IDomainClass> result = Sets.newHashSet();
		result.add(dClass);
		// The result starts with dClass, so a chain that leads back to it stops there. Because the
		// result is a HashSet, the returned order is unspecified: if A has subclasses B and C and
		// B has D, the call for A yields A, B, C and D in some order.
		addSubEntities(dClass, result, childEntities);
		return new ArrayList<IDomainClass>(result);
	}
	private static void addSubEntities(IDomainClass dClass, Set<IDomainClass> result, Map<IDomainClass, Set<IDomainClass>> childEntities) {
		Set<IDomainClass> children = childEntities.get(dClass);
		if (children == null) {
			return;
		}
		for (IDomainClass child : children) {
			// add returns false for a class already collected, so each class is expanded once and
			// a generalization cycle cannot recurse without end.
			if (result.add(child)) {
				addSubEntities(child, result, childEntities);
    		}
		}
	}
}
