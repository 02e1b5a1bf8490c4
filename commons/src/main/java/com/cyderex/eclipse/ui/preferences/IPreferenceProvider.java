package com.cyderex.eclipse.ui.preferences;

import org.eclipse.jface.preference.IPreferenceStore;

/**
 * A preference, usually an enum constant: its key is the constant's name and its default comes
 * from its annotation (e.g. {@link DefaultBooleanPreference}).
 */
public interface IPreferenceProvider {

	IPreferenceStore getStore();
}
