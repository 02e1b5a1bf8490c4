package com.cyderex.ide.store.ui;

import com.cyderex.eclipse.ui.preferences.DefaultBooleanPreference;
import com.cyderex.eclipse.ui.preferences.IPreferenceProvider;
import com.cyderex.eclipse.ui.preferences.PreferenceProviders;

import org.eclipse.jface.preference.IPreferenceStore;

/**
 * Each constant's default value comes from its annotation, and values are read and written through
 * the store returned by getStore().
 */
public enum StorePreference implements IPreferenceProvider {

    // Boolean preferences
    @DefaultBooleanPreference(true)
    STORE_EDITOR_HIDE_DISABLED_ELEMENTS,
    @DefaultBooleanPreference(true)
    STORE_EDITOR_HIDE_INTERNAL_ELEMENTS;

    /*
     * (non Javadoc)
     * @see com.cyderex.eclipse.ui.preferences.IPreferenceProvider#getStore()
     */
    @Override
    public IPreferenceStore getStore() {
        // Every constant shares the preference store of the StoreUI plug-in.
        return StoreUI.getDefault().getPreferenceStore();
    }

    /**
     * Answers the boolean value of a preference.
     *
     * @return {@code true} if the preference is enabled, {@code false} otherwise
     */
    public boolean getBoolean() {
        return PreferenceProviders.getBoolean(this);
    }

    /**
     * Sets the boolean value of a preference.
     *
     * @param enabled {@code true} to enable the preference, {@code false} to disable it
     */
    public void set(boolean enabled) {
        PreferenceProviders.set(this, enabled);
    }

}
