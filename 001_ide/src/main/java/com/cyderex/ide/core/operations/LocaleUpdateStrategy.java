/*
 * Before a locale is deleted, if it is the default one, the updater is asked to clear the
 * defaultLocale attribute on its parent by setting it to null.
 */
package com.cyderex.ide.core.operations;

import com.cyderex.commons.mf.operations.MFUpdater;
import com.cyderex.ide.model.ILocale;

public final class LocaleUpdateStrategy extends
		AbstractWebMLUpdateStrategy<ILocale> {

	@Override
	public void aboutToDelete(ILocale elem, MFUpdater updater,
			MFUpdater.MFUpdaterDebugInfo debugInfo) {
		if (elem.isDefaultLocale()) {
			updater.prepareToSetAttribute(elem.getParentElement(), "defaultLocale", null, getClass(), debugInfo);
		}
	}
}
