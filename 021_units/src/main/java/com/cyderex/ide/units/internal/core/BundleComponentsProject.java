/*
 * Describes a components project delivered as a bundle and marks it implicit when its internal
 * name is in the fixed name set for its project type. The flag is worked out by a static method
 * while the arguments for the superclass constructor are built, because no instance field can be
 * read before super runs.
 */
package com.cyderex.ide.units.internal.core;

import com.google.common.collect.ImmutableSet;
import com.cyderex.ide.components.core.ComponentsProjectType;
import com.cyderex.ide.units.core.IPluginModel;

import java.util.Set;

public final class BundleComponentsProject extends AbstractComponentsProject {

	private static final Set<String> IMPLICIT_WEB_PLUGIN_PROJECT_NAMES_OLD = ImmutableSet
			.<String> builder()
			.add("com.cyderex.components.web.content")
			.add("com.cyderex.components.web.controlflow")
			.add("com.cyderex.components.web.operation")
			.add("com.cyderex.components.web.session")
			.add("com.cyderex.components.web.utility")
			.add("com.cyderex.components.web.validation")
			.add("com.cyderex.components.web.ws")
			.build();

	/**
	 * This set is empty, so no project of the WEB type is ever implicit.
	 */
	private static final Set<String> IMPLICIT_WEB_PLUGIN_PROJECT_NAMES = ImmutableSet
			.<String> builder()
			.build();

	private static final Set<String> IMPLICIT_MOBILE_PLUGIN_PROJECT_NAMES = ImmutableSet
			.<String> builder()
			.add("com.cyderex.components.mobile.content")
			.add("com.cyderex.components.mobile.events")
			.add("com.cyderex.components.mobile.operation")
			.add("com.cyderex.components.mobile.utility")
			.add("com.cyderex.components.mobile.validation")
			.add("com.cyderex.components.mobile.extra")
			.build();

	public BundleComponentsProject(String internalName, String externalName,
			String absolutePath, IPluginModel componentsModel,
			ComponentsProjectType type) {
		super(internalName, externalName, absolutePath, componentsModel,
				isImplicit(internalName, type), type);
	}

	private static boolean isImplicit(String internalName,
			ComponentsProjectType type) {
		// The old web, web and mobile types each check their own set. Any other type, and null as
		// well, ends in a RuntimeException, so the project cannot be constructed.
		if (ComponentsProjectType.WEB_OLD == type) {
			return IMPLICIT_WEB_PLUGIN_PROJECT_NAMES_OLD.contains(internalName);
		} else if (ComponentsProjectType.WEB == type) {
			return IMPLICIT_WEB_PLUGIN_PROJECT_NAMES.contains(internalName);
		} else if (ComponentsProjectType.MOBILE == type) {
			return IMPLICIT_MOBILE_PLUGIN_PROJECT_NAMES.contains(internalName);
		}
		throw new RuntimeException();
	}
}
