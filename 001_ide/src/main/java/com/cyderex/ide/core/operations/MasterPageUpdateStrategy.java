/*
 * Update hooks for a master page where only deletion does work: it queues the page's incoming, OK
 * and KO links, its pages, its alternatives and its content units for deletion with it. The
 * reorder, attribute and add hooks do nothing.
 */
package com.cyderex.ide.core.operations;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.operations.MFUpdater;
import com.cyderex.ide.model.IMasterPage;

public class MasterPageUpdateStrategy extends AbstractWebMLUpdateStrategy {

	public void aboutToDelete(IMFElement elem, MFUpdater updater) {
		// The cast throws ClassCastException if elem is not an IMasterPage.
		IMasterPage masterPage = (IMasterPage) elem;
		updater.prepareToDelete(masterPage.getIncomingLinkList());
		updater.prepareToDelete(masterPage.getIncomingOKLinkList());
		updater.prepareToDelete(masterPage.getIncomingKOLinkList());
		updater.prepareToDelete(masterPage.getPageList());
		updater.prepareToDelete(masterPage.getAlternativeList());
		updater.prepareToDelete(masterPage.getContentUnitList());
	}

	public void aboutToReorder(IMFElement elem, IMFElement newParent, IMFElement newNextSibling, MFUpdater updater) {
		// nothing to do
	}

	public void aboutToSetAttribute(IMFElement elem, String name, String value, MFUpdater updater) {
		//nothing to do
	}

	public void added(IMFElement elem, MFUpdater updater) {
		// nothing to do
	}
}
