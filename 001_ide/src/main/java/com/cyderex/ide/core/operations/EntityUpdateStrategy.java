/*
 * Queues dependent changes on the MFUpdater before an entity attribute is set or the entity is
 * deleted. Setting derivationQuery clears db:database and db:isView, and setting db:database
 * clears db:schema and db:table. Setting db:table clears every attribute's db:column and queues
 * removal of join columns. Setting duration to "volatile" also queues join-column removal and then
 * asks for a post-update of the entity. Deleting an entity queues deletion of its relationships,
 * generalizations and attributes, followed by a post-update of the web model.
 */
package com.cyderex.ide.core.operations;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.operations.MFUpdater;
import com.cyderex.ide.model.IAttribute;
import com.cyderex.ide.model.IEntity;
import com.cyderex.ide.model.IGeneralization;
import com.cyderex.ide.model.IRelationship;
import com.cyderex.ide.model.IRelationshipRole1;
import com.cyderex.ide.model.IRelationshipRole2;
import com.cyderex.ide.model.IWebProject;

import java.util.List;

public class EntityUpdateStrategy extends AbstractWebMLUpdateStrategy {

	public void added(IMFElement elem, MFUpdater updater) {
	}

	public void aboutToReorder(IMFElement elem, IMFElement newParent, IMFElement newNextSibling, MFUpdater updater) {

	}

	/**
	 * Only these four attribute names cause work. Duration values other than exactly "volatile"
	 * are ignored, and this comparison is case-sensitive.
	 */
	public void aboutToSetAttribute(IMFElement elem, String name, String value, MFUpdater updater) {
		IEntity entity = (IEntity) elem;

		if (name.equals("derivationQuery")) {
			updater.prepareToSetAttribute(elem, "db:database", null);

			updater.prepareToSetAttribute(elem, "db:isView", null);

		} else if (name.equals("duration") && "volatile".equals(value)) {
			removeJoinColumns(entity, updater);
			updater.prepareToPostUpdate(entity);
		} else if (name.equals("db:database")) {

			updater.prepareToSetAttribute(elem, "db:schema", null);

			updater.prepareToSetAttribute(elem, "db:table", null);

		} else if (name.equals("db:table")) {

			// Each attribute's db:column is cleared because column names belong to the table being
			// replaced.
			List<IAttribute> attributes = ((IEntity) elem).getAttributeList();
			for (IAttribute attribute : attributes) {
				updater.prepareToSetAttribute(attribute, "db:column", null);
			}

			removeJoinColumns(entity, updater);
		}

	}

	/**
	 * Queues deletion of the db:JoinColumn children of the entity's own generalization and of both
	 * roles of each outgoing and incoming relationship. Null generalizations and null roles are
	 * skipped. It then does the same for every attribute. Incoming generalizations are not
	 * touched.
	 */
	public static final void removeJoinColumns(IEntity entity, MFUpdater updater) {
		IGeneralization subGen = entity.getGeneralization();
		if (subGen != null) {
			updater.prepareToDelete(subGen.selectElements("db:JoinColumn"));
		}

		for (IRelationship rel : entity.getOutgoingRelationshipList()) {
			IRelationshipRole1 role1 = rel.getRelationshipRole1();
			if (role1 != null) {
				updater.prepareToDelete(role1.selectElements("db:JoinColumn"));
			}

			IRelationshipRole2 role2 = rel.getRelationshipRole2();
			if (role2 != null) {
				updater.prepareToDelete(role2.selectElements("db:JoinColumn"));
			}
		}

		for (IRelationship rel : entity.getIncomingRelationshipList()) {
			IRelationshipRole1 role1 = rel.getRelationshipRole1();
			if (role1 != null) {
				updater.prepareToDelete(role1.selectElements("db:JoinColumn"));
			}

			IRelationshipRole2 role2 = rel.getRelationshipRole2();
			if (role2 != null) {
				updater.prepareToDelete(role2.selectElements("db:JoinColumn"));
			}
		}

		{
			for (IAttribute attr : entity.getAttributeList()) {
				updater.prepareToDelete(attr.selectElements("db:JoinColumn"));
			}
		}
	}

	/**
	 * Relationships in both directions are deleted along with the entity's generalizations and
	 * attributes. The root element must be an IWebProject for the final cast to succeed.
	 */
	public void aboutToDelete(IMFElement elem, MFUpdater updater) {
		IEntity entity = (IEntity) elem;
		updater.prepareToDelete(entity.getIncomingRelationshipList());
		updater.prepareToDelete(entity.getOutgoingRelationshipList());
		updater.prepareToDelete(entity.getIncomingGeneralizationList());
		updater.prepareToDelete(entity.getGeneralization());
		updater.prepareToDelete(entity.getAttributeList());
		updater.prepareToPostUpdate(((IWebProject) elem.getRootElement()).getWebModel());
	}

}
