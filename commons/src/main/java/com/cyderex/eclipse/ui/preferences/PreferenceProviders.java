package com.cyderex.eclipse.ui.preferences;

import java.lang.reflect.Field;

import org.eclipse.jface.preference.IPreferenceStore;

/** Reads and writes preferences given by {@link IPreferenceProvider}s. */
public class PreferenceProviders {

	protected PreferenceProviders() {
	}

	/** The preference key: the enum constant's name, else the provider's text. */
	public static String getKey(IPreferenceProvider provider) {
		return provider instanceof Enum ? ((Enum<?>) provider).name() : provider.toString();
	}

	private static Field getField(IPreferenceProvider provider) {
		if (!(provider instanceof Enum)) {
			return null;
		}
		try {
			return ((Enum<?>) provider).getDeclaringClass().getField(((Enum<?>) provider).name());
		} catch (NoSuchFieldException e) {
			return null;
		}
	}

	/** Registers the annotated default with the store (once it has none). */
	private static void initDefault(IPreferenceProvider provider, IPreferenceStore store) {
		String key = getKey(provider);
		if (store.getDefaultString(key).length() == 0) {
			Field field = getField(provider);
			DefaultBooleanPreference def = field != null ? field.getAnnotation(DefaultBooleanPreference.class) : null;
			if (def != null) {
				store.setDefault(key, def.value());
			}
		}
	}

	public static boolean getBoolean(IPreferenceProvider provider) {
		IPreferenceStore store = provider.getStore();
		initDefault(provider, store);
		return store.getBoolean(getKey(provider));
	}

	public static void set(IPreferenceProvider provider, boolean value) {
		IPreferenceStore store = provider.getStore();
		initDefault(provider, store);
		store.setValue(getKey(provider), value);
	}
}
