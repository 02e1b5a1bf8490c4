/*
 * Caches one label provider per component type for the whole plugin through a private singleton. A
 * lookup checks the provider map first, then the set of types known to have no provider, and only
 * otherwise builds one. The outcome is stored in one of the two, so later lookups of the same type
 * reuse it. Building uses the type's named custom provider class, or otherwise a provider parsed
 * from its default label.
 */
package com.cyderex.ide.units.ui.viewers;

import com.google.common.base.Strings;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.cyderex.commons.eclipse.core.runtime.Logs;
import com.cyderex.ide.units.UnitsPlugin;
import com.cyderex.ide.units.core.IPluginPropertyHolder;

import java.util.Collection;
import java.util.Map;

public final class CustomComponentLabelProviders {

	private static final CustomComponentLabelProviders INSTANCE = new CustomComponentLabelProviders();

	private final Map<IPluginPropertyHolder, ICustomComponentLabelProvider> fResolvers = Maps
			.newHashMap();
	/**
	 * Negative cache: types whose build returned null, including failed builds, are not built
	 * again, since nothing removes them.
	 */
	private final Collection<IPluginPropertyHolder> fWithoutCustomProvider = Sets
			.newHashSet();

	private CustomComponentLabelProviders() {
	}

	public static boolean hasCustomLabelProvider(
			IPluginPropertyHolder componentType) {
		return get(componentType) != null;
	}

	public static ICustomComponentLabelProvider get(
			IPluginPropertyHolder componentType) {
		return INSTANCE.doGet(componentType);
	}

	private ICustomComponentLabelProvider doGet(
			IPluginPropertyHolder componentType) {
		ICustomComponentLabelProvider resolver = fResolvers.get(componentType);
		if (resolver != null) {
			return resolver;
		}
		if (fWithoutCustomProvider.contains(componentType)) {
			return null;
		}
		resolver = buildProvider(componentType);
		if (resolver == null) {
			fWithoutCustomProvider.add(componentType);
		} else {
			fResolvers.put(componentType, resolver);
		}
		return resolver;
	}

	@SuppressWarnings("unchecked")
	private static ICustomComponentLabelProvider buildProvider(
			IPluginPropertyHolder componentType) {
		try {
			String className = componentType.getCustomPluginLabelProvider();
			// Without a custom class, the default label must contain a label token; otherwise this
			// returns null and the type counts as having no provider.
			if (Strings.isNullOrEmpty(className)) {
				return DefaultComponentLabelProvider.get(componentType
						.getDefaultLabel());
			}
			Class<ICustomComponentLabelProvider> clazz = (Class<ICustomComponentLabelProvider>) UnitsPlugin
					.getDefault().getBundle().loadClass(className);
			// The class needs a public no-argument constructor; checkComponentType then validates
			// the type and may throw.
			ICustomComponentLabelProvider provider = clazz.newInstance();
			provider.checkComponentType(componentType);
			return provider;
		} catch (Exception exception) {
			Logs.logError(exception, UnitsPlugin.getDefault().getBundle());
			return null;
		}

	}

}
