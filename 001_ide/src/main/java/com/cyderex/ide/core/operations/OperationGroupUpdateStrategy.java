/*
 * Before an operation group is deleted, queues its operation units and outgoing KO links for
 * deletion and marks its parent element for a post update. The reorder, attribute and add hooks
 * are empty.
 */
package com.cyderex.ide.core.operations;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.operations.MFUpdater;
import com.cyderex.ide.model.IOperationGroup;

public class OperationGroupUpdateStrategy extends AbstractWebMLUpdateStrategy {

	public void aboutToDelete(IMFElement elem, MFUpdater updater) {
		// The cast throws ClassCastException if elem is not an IOperationGroup.
		IOperationGroup operationGroup = (IOperationGroup) elem;
		updater.prepareToDelete(operationGroup.getOperationUnitList());
		updater.prepareToDelete(operationGroup.getOutgoingKOLinkList());
		updater.prepareToPostUpdate(operationGroup.getParentElement());
	}

	public void aboutToReorder(IMFElement elem, IMFElement newParent, IMFElement newNextSibling, MFUpdater updater) {
		// nothing to do
	}

	public void aboutToSetAttribute(IMFElement elem, String name, String value, MFUpdater updater) {
		// nothing to do
	}

	public void added(IMFElement elem, MFUpdater updater) {
		// nothing to do
	}
}
