/*
 * Provides a two-level cache of launch attribute contexts. A static cache gives one builder per
 * category attribute, and each builder's own cache gives one context per extended id. A context
 * wraps whatever static attribute it receives in a new ExtendedLaunchAttribute that binds
 * category, attribute and extended id together.
 */
package com.cyderex.ide.deploy.core;

import com.google.common.base.Preconditions;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.cyderex.commons.eclipse.core.debug.ILaunchAttributeProvider;
import com.cyderex.commons.eclipse.core.debug.ILaunchAttributeProviderContext;
import com.cyderex.ide.deploy.core.launching.DeployLaunchAttribute;

final class ExportingContextBuilder {
	/**
	 * Contexts are cached per extended id, but getAttribute still creates a fresh
	 * ExtendedLaunchAttribute on every call.
	 */
	private final LoadingCache<String, ILaunchAttributeProviderContext> cache = CacheBuilder.newBuilder().build(new CacheLoader<String, ILaunchAttributeProviderContext>() {
		@Override
		public ILaunchAttributeProviderContext load(final String extendedId) throws Exception {
			return new ILaunchAttributeProviderContext() {
				@Override
				public ILaunchAttributeProvider getAttribute(ILaunchAttributeProvider staticAttribute) {
					Preconditions.checkNotNull(category);
					return new ExtendedLaunchAttribute(category, staticAttribute, extendedId);
				}
			};
		}
	});

	private final ILaunchAttributeProvider								category;

	/**
	 * Keyed by the category attribute, so two categories share a builder only if they are equal by
	 * the provider's equals.
	 */
	private static final LoadingCache<ILaunchAttributeProvider, ExportingContextBuilder> EXPORTING_CONTEXT_BUILDERS_CACHE = CacheBuilder.newBuilder().build(new CacheLoader<ILaunchAttributeProvider, ExportingContextBuilder>() {
		@Override
		public ExportingContextBuilder load(ILaunchAttributeProvider category) throws Exception {
			return new ExportingContextBuilder(category);
		}
	});

	public static ExportingContextBuilder get(ILaunchAttributeProvider category) {
		return EXPORTING_CONTEXT_BUILDERS_CACHE.getUnchecked(category);
	}

	private ExportingContextBuilder(ILaunchAttributeProvider category) {
		this.category = category;
		Preconditions.checkNotNull(this.category);
	}

	public ILaunchAttributeProviderContext build(String extendedId) {
		return cache.getUnchecked(extendedId);
	}
	
	/**
	 * These constants must stay below the static cache declaration: static initializers run in
	 * textual order, and moving them above it would make get run against a null cache.
	 */
	static final ExportingContextBuilder EXPORTING_ENTERPRISE_SECURITY_CONTEXT 	= get(DeployLaunchAttribute.SECURITY);
	static final ExportingContextBuilder EXPORTING_PROVIDER_CONTEXT       			= get(DeployLaunchAttribute.PROVIDERS);
}
