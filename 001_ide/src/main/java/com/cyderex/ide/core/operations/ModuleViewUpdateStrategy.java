/*
 * Before a module view is deleted, queues its content, operation and hybrid modules for deletion;
 * unlike the module package hook, there are no nested packages to queue. The other hooks are
 * empty.
 */
package com.cyderex.ide.core.operations;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.operations.MFUpdater;
import com.cyderex.ide.model.IModuleView;

public class ModuleViewUpdateStrategy extends AbstractWebMLUpdateStrategy {

	public void aboutToDelete(IMFElement elem, MFUpdater updater) {
		// Throws ClassCastException when elem is not an IModuleView.
		IModuleView moduleView = (IModuleView)elem;

		updater.prepareToDelete(moduleView.getContentModuleList());
		updater.prepareToDelete(moduleView.getOperationModuleList());
		updater.prepareToDelete(moduleView.getHybridModuleList());

	}

	public void aboutToSetAttribute(IMFElement elem, String name, String value, MFUpdater updater) {
		//nothing to do
	}

	public void aboutToReorder(IMFElement elem, IMFElement newParent, IMFElement newNextSibling, MFUpdater updater) {
		//nothing to do
	}

	public void added(IMFElement elem, MFUpdater updater) {
		//nothing to do
	}
}
