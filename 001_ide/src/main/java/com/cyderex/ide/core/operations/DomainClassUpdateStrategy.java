/*
 * Reacts to edits and deletions of a domain class by queueing follow-up changes on an MFUpdater
 * instead of applying them directly. Deleting a class queues removal of its associations,
 * generalizations, attributes and the service classes bound to it. It also clears the
 * user-services link to the class and schedules post-updates on elements that may refer to it.
 * Attribute changes clear dependent database mapping attributes, drop join columns or reset server
 * bindings, depending on which attribute changed. removeDBMapping and removeJoinColumns both walk
 * the class's attributes, association roles and generalization.
 */
package com.cyderex.ide.core.operations;

import com.google.common.base.Strings;
import com.google.common.collect.Sets;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.commons.mf.operations.MFUpdater;
import com.cyderex.commons.mf.operations.MFUpdater.MFUpdaterDebugInfo;
import com.cyderex.ide.core.DomainModelHelper;
import com.cyderex.ide.model.IAssociation;
import com.cyderex.ide.model.IAssociationRole1;
import com.cyderex.ide.model.IAssociationRole2;
import com.cyderex.ide.model.IAttribute;
import com.cyderex.ide.model.IDataServices;
import com.cyderex.ide.model.IDomainClass;
import com.cyderex.ide.model.IGeneralization;
import com.cyderex.ide.model.IServiceClass;
import com.cyderex.ide.model.IUserServices;
import com.cyderex.ide.model.IWebProject;
import com.cyderex.ide.units.UnitsPlugin;
import com.cyderex.ide.units.core.IComponentProperty;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * Update strategy class for {@link IDomainClass}
 */
public final class DomainClassUpdateStrategy extends AbstractWebMLUpdateStrategy<IDomainClass> {

	/**
	 * Schedules post-updates, not deletions, on the elements that may refer to a domain class from
	 * outside the domain model, so they can re-check their references once the pending changes are
	 * applied.
	 */
	private static void prepareToPostUpdateExternalReferences(IDomainClass dClass, MFUpdater updater,
			Class<?> sourceClass, MFUpdaterDebugInfo debugInfo) {
		IMFRootElement rootElement = updater.getRootElement();
		updater.prepareToPostUpdate(rootElement.getElementsByQualifiedName("ContextParameter"), sourceClass,
				debugInfo);
		// One query per property-holder tag whose property type is a domain class, so every
		// component kind that can point to a class is revisited.
		for (String tag : UnitsPlugin.getPropertyHolderQualifiedNamesByType(IComponentProperty.Type.DOMAIN_CLASS)) {
			updater.prepareToPostUpdate(rootElement.getElementsByQualifiedName(tag), sourceClass, debugInfo);
		}
		AbstractWebMLUpdateStrategy.prepareToPostUpdateAllServicesElements(updater, rootElement,
				sourceClass, debugInfo);
	}

	/**
	 * Allows updates on aboutToDelete
	 */
	@Override
	public void aboutToDelete(IDomainClass dClass, MFUpdater updater, MFUpdaterDebugInfo debugInfo) {
		// Order here only builds the updater's pending set; nothing is removed until the updater
		// applies it, so the lists read below still reflect the current model.
		IMFRootElement rootElement = updater.getRootElement();
		updater.prepareToDelete(dClass.getIncomingAssociationList(), getClass(), debugInfo);
		updater.prepareToDelete(dClass.getOutgoingAssociationList(), getClass(), debugInfo);
		updater.prepareToDelete(dClass.getIncomingGeneralizationList(), getClass(), debugInfo);
		updater.prepareToDelete(dClass.getGeneralization(), getClass(), debugInfo);
		updater.prepareToDelete(dClass.getAttributeList(), getClass(), debugInfo);
		IDataServices dataServices;
		// Assumes the updater's root is a web project; any other root type fails the cast.
		dataServices = ((IWebProject) rootElement).getDomainModel().getDataServices();
		if (dataServices != null) {
			for (IServiceClass sClass : dataServices.getServiceClassList()) {
				// Identity comparison: only service classes bound to this exact instance are
				// queued for deletion.
				if (sClass.getDomainClass() == dClass) {
					updater.prepareToDelete(sClass, getClass(), debugInfo);
				}
			}
		}
		IUserServices userServices;
		userServices = ((IWebProject) rootElement).getDomainModel().getUserServices();
		if (userServices != null) {
			// The user class reference is cleared rather than deleting the user services element,
			// which stays in the model.
			if (dClass == userServices.getUserDomainClass()) {
				updater.prepareToSetAttribute(userServices, "userClass",
						(String) null, getClass(), debugInfo);
			}
		}
		// Runs last so the post-updates see a model in which the class and its dependents are
		// already queued for removal.
		prepareToPostUpdateExternalReferences(dClass, updater, getClass(), debugInfo);

	}

	/**
	 * Allows updates on updateAttributes
	 */
	@Override
	public void aboutToSetAttribute(IDomainClass dClass, String name, String value, MFUpdater updater,
			MFUpdaterDebugInfo debugInfo) {
		// The branches of this chain are exclusive, so each attribute name triggers at most one
		// cascade; the serverClass check further down is a separate test.
		if (name.equals("derivationQuery")) {
			updater.prepareToSetAttribute(dClass, "db:database", null, getClass(), debugInfo);
			updater.prepareToSetAttribute(dClass, "db:isView", null, getClass(), debugInfo);
		} else if (name.equals("volatileStorage")) {
			updater.prepareToPostUpdate(dClass, getClass(), debugInfo);
		} else if (name.equals("duration") && "volatile".equals(value)) {
			removeJoinColumns(dClass, updater, getClass(), debugInfo);
			removeDBMapping(dClass, updater, getClass(), debugInfo);
			updater.prepareToPostUpdate(dClass, getClass(), debugInfo);
		} else if (name.equals("db:database")) {
			updater.prepareToSetAttribute(dClass, "db:schema", null, getClass(), debugInfo);
			updater.prepareToSetAttribute(dClass, "db:table", null, getClass(), debugInfo);
		} else if (name.equals("db:table")) {
			List<IAttribute> attributes = dClass.getAttributeList();
			for (IAttribute attribute : attributes) {
				updater.prepareToSetAttribute(attribute, "db:column", null, getClass(), debugInfo);
			}
			removeJoinColumns(dClass, updater, getClass(), debugInfo);
		}
		// The server bindings are cleared only when the new serverClass differs from the current
		// attribute value; either way the class gets a post-update.
		if ("serverClass".equals(name)) {
			if (!dClass.valueOf("@" + name).equals(value)) {
				// remove all properties
				for (IAttribute attribute : dClass.getAttributeList()) {
					updater.prepareToSetAttribute(attribute, "serverAttribute", null, getClass(), debugInfo);
					updater.prepareToSetAttribute(attribute, "serverProperty", null, getClass(), debugInfo);
				}
				// Both incoming and outgoing associations are visited, so an association and its
				// two roles lose their server bindings from either end.
				for (IAssociation association : dClass.getIncomingAssociationList()) {
					updater.prepareToSetAttribute(association, "serverAssociation", null, getClass(), debugInfo);
					updater.prepareToSetAttribute(association.getAssociationRole1(), "serverProperty", null,
							getClass(), debugInfo);
					updater.prepareToSetAttribute(association.getAssociationRole2(), "serverProperty", null,
							getClass(), debugInfo);
				}
				for (IAssociation association : dClass.getOutgoingAssociationList()) {
					updater.prepareToSetAttribute(association, "serverAssociation", null, getClass(), debugInfo);
					updater.prepareToSetAttribute(association.getAssociationRole1(), "serverProperty", null,
							getClass(), debugInfo);
					updater.prepareToSetAttribute(association.getAssociationRole2(), "serverProperty", null,
							getClass(), debugInfo);
				}
			}
			updater.prepareToPostUpdate(dClass, getClass(), debugInfo);
		}
	}

	/**
	 * rimuove fisicamente il mapping sul db per l'entità
	 */
	private static void removeDBMapping(IDomainClass entity, MFUpdater updater, Class<?> sourceClass,
			MFUpdaterDebugInfo debugInfo) {
		// Collects every element that can carry mapping attributes. For an entity with two
		// attributes and one self-association, the list holds the entity, two attributes, two
		// roles, the association and the generalization: seven entries.
		List<IMFElement> elemens = new ArrayList<IMFElement>();
		elemens.add(entity);
		elemens.addAll(entity.getAttributeList());
		// A set, so a self-association listed as both incoming and outgoing contributes its roles
		// and itself only once.
		Set<IAssociation> rels = Sets.newHashSet();
		rels.addAll(entity.getIncomingAssociationList());
		rels.addAll(entity.getOutgoingAssociationList());
		for (IAssociation rel : rels) {
			elemens.add(rel.getAssociationRole1());
			elemens.add(rel.getAssociationRole2());
		}
		elemens.addAll(rels);
		IGeneralization generalization = entity.getGeneralization();
		elemens.add(generalization);
		for (IMFElement e : elemens) {
			// The generalization and association roles may be absent, so null entries are skipped
			// instead of queried.
			if (e == null) {
				continue;
			}
			for (String attrName : new String[] { "derivationQuery", "db:database", "db:schema", "db:table",
					"db:isView", "db:column", "db:idGenerator", "db:sequenceName", "db:cryptAlgorithm",
					"db:trueValue", "db:falseValue", "db:charLength", "db:hibernateType", "db:clob",
					"storageType", "db:blobColumn" }) {
				// For an entity in a volatile database the derivation query is kept; only the db
				// mapping attributes are removed.
				if ("derivationQuery".equals(attrName) && DomainModelHelper.isVolatileDatabase(entity)) {
					continue;
				}
				String oldValue = e.valueOf("@" + attrName);
				// Only attributes that currently hold a value are queued, so unset attributes add
				// no redundant set operations.
				if (!Strings.isNullOrEmpty(oldValue)) {
					updater.prepareToSetAttribute(e, attrName, (String) null, sourceClass, debugInfo);
				}
			}
		}
	}

	/**
	 * Queues deletion of every db:JoinColumn child under the generalization, the roles of outgoing
	 * and incoming associations, and each attribute; roles that are null are skipped.
	 */
	static final void removeJoinColumns(IDomainClass entity, MFUpdater updater, Class<?> sourceClass,
			MFUpdaterDebugInfo debugInfo) {
		IGeneralization subGen = entity.getGeneralization();
		if (subGen != null) {
			updater.prepareToDelete(subGen.selectElements("db:JoinColumn"), sourceClass, debugInfo);
		}
		for (IAssociation rel : entity.getOutgoingAssociationList()) {
			IAssociationRole1 role1 = rel.getAssociationRole1();
			if (role1 != null) {
				updater.prepareToDelete(role1.selectElements("db:JoinColumn"), sourceClass, debugInfo);
			}
			IAssociationRole2 role2 = rel.getAssociationRole2();
			if (role2 != null) {
				updater.prepareToDelete(role2.selectElements("db:JoinColumn"), sourceClass, debugInfo);
			}
		}

		for (IAssociation rel : entity.getIncomingAssociationList()) {
			IAssociationRole1 role1 = rel.getAssociationRole1();
			if (role1 != null) {
				updater.prepareToDelete(role1.selectElements("db:JoinColumn"), sourceClass, debugInfo);
			}
			IAssociationRole2 role2 = rel.getAssociationRole2();
			if (role2 != null) {
				updater.prepareToDelete(role2.selectElements("db:JoinColumn"), sourceClass, debugInfo);
			}
		}
		for (IAttribute attr : entity.getAttributeList()) {
			updater.prepareToDelete(attr.selectElements("db:JoinColumn"), sourceClass, debugInfo);
		}
	}

}
