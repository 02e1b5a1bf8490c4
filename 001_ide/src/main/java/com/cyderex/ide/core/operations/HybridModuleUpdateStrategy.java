/*
 * Prepares dependent elements before a hybrid module is deleted or one of its attributes changes.
 * Adding and reordering need no extra work.
 */
package com.cyderex.ide.core.operations;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.operations.MFUpdater;
import com.cyderex.ide.model.IHybridModule;
import com.cyderex.ide.model.IUnit;

public class HybridModuleUpdateStrategy extends AbstractWebMLUpdateStrategy {
	public void aboutToDelete(IMFElement elem, MFUpdater updater) {
		IHybridModule module = (IHybridModule) elem;
		// The id feeds the key() lookup below, which finds the elements indexed under moduleIdRef
		// with this value.
		String moduleId = module.valueOf("@id");
		updater.prepareToDelete(module.getMasterPageList());
		updater.prepareToDelete(module.getAreaList());
		updater.prepareToDelete(module.getPageList());
		updater.prepareToDelete(module.getOperationGroupList());
		updater.prepareToDelete(module.getOperationUnitList());
		// Of the elements found, only units are queued for post-update. All others are left alone.
		for (IMFElement elementToFix : module.selectElements("key('moduleIdRef','"+moduleId+"')")) {
			if(elementToFix instanceof IUnit) {
				updater.prepareToPostUpdate(elementToFix);
			}
		}
	}
		
	public void aboutToSetAttribute(IMFElement elem, String name, String value, MFUpdater updater) {
		IHybridModule module = (IHybridModule) elem;
		// A contentPage change queues every page of the module for post-update, not only the page
		// named by the new value.
		if ("contentPage".equals(name)) {
			updater.prepareToPostUpdate(module.getPageList());
		}
	}

	public void added(IMFElement elem, MFUpdater updater) {}
	public void aboutToReorder(IMFElement elem, IMFElement newParent, IMFElement newNextSibling, MFUpdater updater) {}
}
