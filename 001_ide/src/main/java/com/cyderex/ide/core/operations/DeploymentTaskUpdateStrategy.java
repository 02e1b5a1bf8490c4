/*
 * Adding or deleting a deployment task schedules a post-update of its parent. For a plan, that
 * post-update rebuilds taskOrder from its DeploymentTask children. Attribute changes and reorders
 * trigger nothing.
 */
package com.cyderex.ide.core.operations;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.operations.MFUpdater;

public class DeploymentTaskUpdateStrategy extends
		AbstractWebMLUpdateStrategy {

	public void added(IMFElement elem, MFUpdater updater) {
		updater.prepareToPostUpdate(elem.getParentElement());
	}

	public void aboutToSetAttribute(IMFElement elem, String name, String value,
			MFUpdater updater) {
	}

	public void aboutToDelete(IMFElement elem, MFUpdater updater) {
		// Scheduled before removal, while the parent is still reachable through getParentElement.
		updater.prepareToPostUpdate(elem.getParentElement());
	}

	public void aboutToReorder(IMFElement elem, IMFElement newParent,
			IMFElement newNextSibling, MFUpdater updater) {
	}
}
