/*
 * When a cookie storage provider is about to be deleted, schedules a post-update for every
 * ContextParameter element. Context parameters are the elements whose copied attributes include a
 * cookieStorageProvider reference.
 */
package com.cyderex.ide.core.operations;

import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.commons.mf.operations.MFUpdater;
import com.cyderex.ide.model.ICookieStorageProvider;

public final class CookieStorageProviderUpdateStrategy
		extends
			AbstractWebMLUpdateStrategy<ICookieStorageProvider> {
	@Override
	public void aboutToDelete(ICookieStorageProvider cookieStorageProvider,
			MFUpdater changesRegistry, MFUpdater.MFUpdaterDebugInfo dbg) {
		IMFRootElement rootElement = changesRegistry.getRootElement();
		changesRegistry.prepareToPostUpdate(rootElement
				.getElementsByQualifiedName("ContextParameter"),
				getClass(), dbg);
	}
}
