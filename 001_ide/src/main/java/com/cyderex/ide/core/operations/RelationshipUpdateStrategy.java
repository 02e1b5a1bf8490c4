/*
 * Keeps relationships and their parts consistent through MFUpdater. Deleting a relationship also
 * queues the deletion of both of its roles. Changing db:database queues null for db:schema and
 * db:table. Changing db:table queues the deletion of every db:JoinColumn under either role,
 * through removeJoinColumns, which is public and static so other code can reuse it.
 */
package com.cyderex.ide.core.operations;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.operations.MFUpdater;
import com.cyderex.ide.model.IRelationship;
import com.cyderex.ide.model.IRelationshipRole1;
import com.cyderex.ide.model.IRelationshipRole2;

public class RelationshipUpdateStrategy extends
		AbstractWebMLUpdateStrategy {
	@Override
	public void aboutToDelete(IMFElement elem, MFUpdater updater) {
		IRelationship rel = (IRelationship) elem;
		// The two roles are queued as they are returned, one after the other.
		updater.prepareToDelete(rel.getRelationshipRole1());
		updater.prepareToDelete(rel.getRelationshipRole2());
	}

	@Override
	public void aboutToReorder(IMFElement elem, IMFElement newParent,
			IMFElement newNextSibling, MFUpdater updater) {
	}

	@Override
	public void aboutToSetAttribute(IMFElement elem, String name, String value,
			MFUpdater updater) {
		// The two checks are independent, but a single name can match at most one of them.
		if (name.equals("db:database")) {
			updater.prepareToSetAttribute(elem, "db:schema", null);
			updater.prepareToSetAttribute(elem, "db:table", null);
		}
		if (name.equals("db:table")) {
			removeJoinColumns((IRelationship) elem, updater);
		}
	}

	@Override
	public void added(IMFElement elem, MFUpdater updater) {
	}

	/**
	 * A missing role is skipped. For each role that exists, all of its db:JoinColumn children are
	 * queued for deletion in one call.
	 */
	public static final void removeJoinColumns(IRelationship rel,
			MFUpdater updater) {
		IRelationshipRole1 role1 = rel.getRelationshipRole1();
		if (role1 != null) {
			updater.prepareToDelete(role1.selectElements("db:JoinColumn"));
		}
		IRelationshipRole2 role2 = rel.getRelationshipRole2();
		if (role2 != null) {
			updater.prepareToDelete(role2.selectElements("db:JoinColumn"));
		}
	}
}
