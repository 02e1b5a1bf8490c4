/*
 * Exposes the UI plugin's preference store to the core contributor framework through one shared
 * adapter.
 */
package com.cyderex.ide.ui;

import com.cyderex.commons.mf.contributors.AbstractCoreContributor;
import com.cyderex.commons.mf.contributors.IPreferenceStoreContributor;

public final class WRUIContributor extends AbstractCoreContributor {
	/**
	 * Each call looks up the plugin's default instance again rather than caching the store.
	 */
	private static final IPreferenceStoreContributor PREFERENCE_STORE_CONTRIBUTOR = new IPreferenceStoreContributor() {
		public String getString(String name) {
			return WRUIPlugin.getDefault().getPreferenceStore().getString(name);
		}
		public void setValue(String name, String value) {
			WRUIPlugin.getDefault().getPreferenceStore().setValue(name, value);
		}
		public void setToDefault(String name) {
			WRUIPlugin.getDefault().getPreferenceStore().setToDefault(name);
		}
	};
	@Override
	public IPreferenceStoreContributor getPreferenceStoreContributor() {
		return PREFERENCE_STORE_CONTRIBUTOR;
	}
}
