/*
 * Before a module package is deleted, queues its nested module packages and its content, operation
 * and hybrid modules for deletion as well. Setting attributes, reordering and adding need no extra
 * work.
 */
package com.cyderex.ide.core.operations;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.operations.MFUpdater;
import com.cyderex.ide.model.IModulePackage;

public class ModulePackageUpdateStrategy extends AbstractWebMLUpdateStrategy {

	public void aboutToDelete(IMFElement elem, MFUpdater updater) {
		// Throws ClassCastException when elem is not an IModulePackage.
		IModulePackage modulePackage = (IModulePackage)elem;
		updater.prepareToDelete(modulePackage.getModulePackageList());
		updater.prepareToDelete(modulePackage.getContentModuleList());
		updater.prepareToDelete(modulePackage.getOperationModuleList());
		updater.prepareToDelete(modulePackage.getHybridModuleList());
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
