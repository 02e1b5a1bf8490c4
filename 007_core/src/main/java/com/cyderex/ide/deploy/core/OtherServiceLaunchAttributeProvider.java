/*
 * Supplies launch-attribute providers for individual properties of service data providers, one
 * instance per provider type and attribute name, kept in a static cache. get builds the key
 * "providerType_localKey" and returns the cached provider when there is one. Otherwise it searches
 * the provider type's properties for the one whose "attributeName" equals the local key, creates a
 * provider, and caches it. The provider's key is a dotted path that starts with the default keys
 * of the OTHER_PROVIDER attribute chain and ends with the qualified local key.
 */
package com.cyderex.ide.deploy.core;

import com.google.common.base.Joiner;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.cyderex.commons.base.Strings2;
import com.cyderex.commons.eclipse.core.debug.ILaunchAttributeProvider;
import com.cyderex.commons.eclipse.core.debug.LaunchConfigurations;
import com.cyderex.commons.eclipse.core.runtime.Logs;
import com.cyderex.ide.deploy.core.launching.DeployLaunchAttribute;
import com.cyderex.ide.units.core.IPluginProperty;
import com.cyderex.ide.units.core.IServiceDataProviderType;

import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;

public final class OtherServiceLaunchAttributeProvider implements ILaunchAttributeProvider {
	private final String fKey;
	private final IPluginProperty fUnitProperty;

	/**
	 * Keyed by "providerType_localKey"; entries are never removed, so later calls with the same
	 * pair return the first instance whatever serviceDataProviderType they pass.
	 */
	private static final Map<String, OtherServiceLaunchAttributeProvider> cache = Maps.newHashMap();

	private OtherServiceLaunchAttributeProvider(String localKey, IPluginProperty unitProperty) {
		fKey = computeKey(DeployLaunchAttribute.OTHER_PROVIDER, localKey);
		fUnitProperty = unitProperty;
	}

	public IPluginProperty getUnitProperty() {
		return fUnitProperty;
	}

	public static OtherServiceLaunchAttributeProvider get(String providerType,
			String localKey,
			@Nonnull IServiceDataProviderType<?, ?, ?> serviceDataProviderType) {

		Preconditions.checkArgument(!Strings2.isBlank(localKey));
		Preconditions.checkArgument(!Strings2.isBlank(providerType));

		// For example, providerType "db" and localKey "url" give "db_url".
		String qualifiedLocalKey = new StringBuilder(providerType).append("_").append(localKey).toString();

		OtherServiceLaunchAttributeProvider obj = cache.get(qualifiedLocalKey);

		if (obj == null) {
			IPluginProperty unitProperty = null;

			// The first property whose "attributeName" equals localKey is taken.
			for (IPluginProperty prop : serviceDataProviderType.getProperties()) {
				if (localKey.equals(prop.get("attributeName"))) {
					unitProperty = prop;
					break;
				}
			}

			// A missing property is only logged: the provider is still created and cached with a
			// null unit property, so getUnitProperty can return null.
			if (unitProperty == null) {
				Logs.logError("Property not found '" + localKey + "' for provider: " + serviceDataProviderType);
			}

			obj = new OtherServiceLaunchAttributeProvider(qualifiedLocalKey, unitProperty);
			cache.put(qualifiedLocalKey, obj);
			return obj;
		} else {
			return obj;
		}
	}

	private static final String computeKey(DeployLaunchAttribute parent, String localKey) {
		Preconditions.checkArgument(!Strings2.isBlank(localKey));
		List<String> tokens = Lists.newArrayList(localKey);
		// Walks from the given attribute up through its parents, collecting each one's default key
		// after the local key.
		for (DeployLaunchAttribute ancestor = parent; ancestor != null; ancestor = ancestor.parent) {
			tokens.add(LaunchConfigurations.getDefaultKey(ancestor));
		}
		// The list is reversed so the root comes first: a parent with default key a under a root
		// with key b and local key k give "b.a.k".
		return Joiner.on('.').join(Lists.reverse(tokens));
	}

	@Override
	public String getKey() {
		return fKey;
	}

	@Override
	public String toString() {
		return fKey;
	}

}
