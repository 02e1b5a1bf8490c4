/*
 * An update strategy for IVRuleLike elements whose delete, attribute-change and add hooks all have
 * empty bodies, so these events cause no rule-specific changes here.
 */
package com.cyderex.ide.core.operations;

import com.cyderex.commons.mf.operations.MFUpdater;
import com.cyderex.ide.model.IVRuleLike;

public final class VRuleLikeUpdateStrategy extends AbstractPluginComponentItemUpdateStrategy<IVRuleLike> {

	@Override
	void doAboutToDelete2(IVRuleLike elem, MFUpdater updater,
			MFUpdater.MFUpdaterDebugInfo debugInfo) {
	}

	@Override
	void doAboutToSetAttribute2(IVRuleLike vRuleElement, String name,
			String value, MFUpdater updater,
			MFUpdater.MFUpdaterDebugInfo debugInfo) {
	}

	@Override
	void doAdded2(IVRuleLike elem, MFUpdater updater,
			MFUpdater.MFUpdaterDebugInfo debugInfo) {
	}
}
