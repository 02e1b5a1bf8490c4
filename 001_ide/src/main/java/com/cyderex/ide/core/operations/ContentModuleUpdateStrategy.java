/*
 * Holds the update hooks for content modules. Three of the hooks are empty. Only deletion does
 * work: it queues the module's pages, alternatives and content units for deletion, then marks
 * every unit that refers to the module's id for post-update.
 */
package com.cyderex.ide.core.operations;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.operations.MFUpdater;
import com.cyderex.ide.model.IContentModule;
import com.cyderex.ide.model.IUnit;

import java.util.List;

public class ContentModuleUpdateStrategy extends AbstractWebMLUpdateStrategy {

	public ContentModuleUpdateStrategy() {
	}

	@Override
	public void aboutToSetAttribute(IMFElement elem, String name, String value, MFUpdater updater) {
	}

	@Override
	public void aboutToReorder(IMFElement elem, IMFElement newParent, IMFElement newNextSibling, MFUpdater updater) {
	}

	@Override
	public void added(IMFElement elem, MFUpdater updater) {
	}

	@Override
	public void aboutToDelete(IMFElement elem, MFUpdater updater) {
		IContentModule module = (IContentModule) elem;
		String moduleId = module.valueOf("@id");

		// The three child lists are queued before the reference lookup below. The lookup only
		// reads the model, so this order does not affect its result.
		updater.prepareToDelete(module.getPageList());
		updater.prepareToDelete(module.getAlternativeList());
		updater.prepareToDelete(module.getContentUnitList());

		// fix broken unit references
		List<? extends IMFElement> unitsInModuleFix = module.selectElements("key('moduleIdRef','" + moduleId + "')");
		for (IMFElement elementToFix : unitsInModuleFix) {
			// The moduleIdRef key can return elements of any type, so only IUnit matches are
			// passed on for post-update.
			if (elementToFix instanceof IUnit) {
				updater.prepareToPostUpdate(elementToFix);
			}
		}
	}

}
