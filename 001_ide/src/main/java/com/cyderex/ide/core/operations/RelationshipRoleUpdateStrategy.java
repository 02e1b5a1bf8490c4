/*
 * Reacts to edits on relationship roles. Deleting a role queues a post-update of the project's web
 * model. Changing a role's derivation query clears the database binding and the view flag on the
 * role's parent. Reordering and additions trigger nothing.
 */
package com.cyderex.ide.core.operations;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.operations.MFUpdater;
import com.cyderex.ide.model.IWebProject;

public class RelationshipRoleUpdateStrategy extends
		AbstractWebMLUpdateStrategy {
	@Override
	public void aboutToDelete(IMFElement elem, MFUpdater updater) {
		// Casts the root element to IWebProject, so a role whose root is any other type fails here
		// with a ClassCastException.
		updater.prepareToPostUpdate(((IWebProject) elem.getRootElement())
				.getWebModel());
	}

	@Override
	public void aboutToReorder(IMFElement elem, IMFElement newParent,
			IMFElement newNextSibling, MFUpdater updater) {
	}

	@Override
	public void aboutToSetAttribute(IMFElement elem, String name, String value,
			MFUpdater updater) {
		// Only derivationQuery triggers the two resets, which are queued as null values on the
		// parent element. A null name throws NullPointerException.
		if (name.equals("derivationQuery")) {
			updater.prepareToSetAttribute(elem.getParentElement(),
					"db:database", null);
			updater.prepareToSetAttribute(elem.getParentElement(),
					"db:isView", null);
		}
	}

	@Override
	public void added(IMFElement elem, MFUpdater updater) {
	}
}
