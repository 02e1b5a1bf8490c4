/*
 * Update strategy for plugin component items. Each of the three final hooks first tells the
 * updater to post-update the item's closest owning element, then delegates to the matching
 * abstract method ending in 2 for subclass work. getClosestElementToPostUpdate picks that owner
 * from the item's kind.
 */
package com.cyderex.ide.core.operations;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.operations.MFUpdater;
import com.cyderex.ide.model.IGenericPluginComponent;
import com.cyderex.ide.model.IPluginComponentLike;
import com.cyderex.ide.model.IPluginEventLike;
import com.cyderex.ide.model.IVRuleLike;

public abstract class AbstractPluginComponentItemUpdateStrategy<T extends IGenericPluginComponent>
		extends AbstractInteractionElementUpdateStrategy<T> {

	public static final IMFElement getClosestElementToPostUpdate(IGenericPluginComponent item) {
		// Checks run in the order VRule-like, plugin-component-like, plugin-event-like, so an item
		// implementing several of these uses the first match. An item matching none throws a
		// RuntimeException.
		if (item instanceof IVRuleLike) {
			return ((IVRuleLike)item).getClosestVRuleOwner();
		} else if (item instanceof IPluginComponentLike) {
			return ((IPluginComponentLike)item).getClosestPluginComponent();
		} else if (item instanceof IPluginEventLike) {
			return ((IPluginEventLike)item).getClosestPluginEvent();
		} else {
			throw new RuntimeException("Unexpected element: " + item);
		}
	}

	@Override
	final void doAboutToDelete(T elem, MFUpdater updater,
			MFUpdater.MFUpdaterDebugInfo debugInfo) {
		// Registration comes before the subclass hook, so the owner is already queued for
		// post-update even if doAboutToDelete2 throws.
		updater.prepareToPostUpdate(getClosestElementToPostUpdate(elem), getClass(), debugInfo);
		doAboutToDelete2(elem, updater, debugInfo);
	}

	abstract void doAboutToDelete2(T elem, MFUpdater updater,
			MFUpdater.MFUpdaterDebugInfo debugInfo);

	@Override
	final void doAboutToSetAttribute(T elem, String attrName,
			String oldAttrValue, MFUpdater updater, MFUpdater.MFUpdaterDebugInfo debugInfo) {
		updater.prepareToPostUpdate(getClosestElementToPostUpdate(elem), getClass(), debugInfo);
		doAboutToSetAttribute2(elem, attrName, oldAttrValue, updater, debugInfo);
	}

	abstract void doAboutToSetAttribute2(T elem, String attrName, String oldAttrValue,
			MFUpdater updater, MFUpdater.MFUpdaterDebugInfo debugInfo);

	@Override
	final void doAdded(T elem, MFUpdater updater, MFUpdater.MFUpdaterDebugInfo debugInfo) {
		updater.prepareToPostUpdate(getClosestElementToPostUpdate(elem), getClass(), debugInfo);
		doAdded2(elem, updater, debugInfo);
	}

	abstract void doAdded2(T elem, MFUpdater updater, MFUpdater.MFUpdaterDebugInfo debugInfo);
}
