/*
 * Represents a components project backed by an installed OSGi bundle rather than a workspace
 * project. The constructor derives every value once: the display name comes from the bundle's name
 * header, falling back to the symbolic name. It also builds a validation rule set from the bundle,
 * decides whether the name marks the implicit default-validations project for the given type, and
 * resolves the bundle's canonical filesystem path, which must be non-empty. Accessors then return
 * these fixed values, and resources are read straight from bundle entries.
 */
package com.cyderex.ide.components.core;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.base.Throwables;
import com.google.common.collect.ImmutableSet;
import com.google.common.io.ByteSource;
import com.cyderex.commons.eclipse.osgi.Bundles;
import com.cyderex.ide.components.core.model.validation.IValidationRule;

import java.io.File;
import java.io.IOException;
import java.util.Set;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.Path;
import org.osgi.framework.Bundle;
import org.osgi.framework.Constants;

final class BundleComponentsProject
	extends AbstractComponentsProject {

	/**
	 * Each project type has its own set of names that mark an implicit plug-in project; the
	 * constructor picks the set matching the type and tests the bundle name against it.
	 */
	private static final Set<String> IMPLICIT_WEB_PLUGIN_PROJECT_NAMES_OLD = ImmutableSet.<String>builder()
		.add("Default Validations")
		.build();

	private static final Set<String> IMPLICIT_WEB_PLUGIN_PROJECT_NAMES = ImmutableSet.<String>builder()
		.add("Web Default Validations")
		.build();
	private static final Set<String> IMPLICIT_MOBILE_PLUGIN_PROJECT_NAMES = ImmutableSet.<String>builder()
		.add("Mobile Default Validations")
		.build();

	private final Bundle bundle;
	private final PluginValidationRuleSet validationRules;
	private final String bundleName;
	private final boolean fIsImplicitPluginProject;
	private final String absolutePath;

	////////////////////////////////////////////////////////////////////////////
	// Constructor
	////////////////////////////////////////////////////////////////////////////

	public BundleComponentsProject(final Bundle bundle, final ComponentsProjectType type) {
		super(type);
		this.bundle = bundle;
		// The Bundle-Name header is optional, so a bundle without it is named by its symbolic name
		// instead.
		Object bundleName = bundle.getHeaders().get(Constants.BUNDLE_NAME);
		if (bundleName != null) {
			this.bundleName = bundleName.toString();
		} else {
			this.bundleName = bundle.getSymbolicName();
		}
		
		this.validationRules = new PluginValidationRuleSet(bundle);

		if (ComponentsProjectType.WEB_OLD == type) {
			this.fIsImplicitPluginProject = IMPLICIT_WEB_PLUGIN_PROJECT_NAMES_OLD.contains(this.bundleName);
		} else if (ComponentsProjectType.WEB == type) {
			this.fIsImplicitPluginProject = IMPLICIT_WEB_PLUGIN_PROJECT_NAMES.contains(this.bundleName);
		} else if (ComponentsProjectType.MOBILE == type) {
			this.fIsImplicitPluginProject = IMPLICIT_MOBILE_PLUGIN_PROJECT_NAMES.contains(this.bundleName);
		} else {
			// Any type other than the three handled ones is rejected, so a new project type needs
			// its own name set and branch here.
			throw new RuntimeException();
		}
		this.absolutePath = resolveAbsolutePath(bundle);
		// A null or empty resolved path fails construction with IllegalArgumentException.
		Preconditions.checkArgument(!Strings.isNullOrEmpty(this.absolutePath));
	}

	private static String resolveAbsolutePath(Bundle bundle) {
		try {
			// An empty path finds the bundle root, FileLocator.resolve turns it into a file URL,
			// and the canonical form gives one stable string per location, which the project set
			// later uses as a lookup key.
			return new File(FileLocator.resolve(FileLocator.find(bundle, new Path(""), null)).getFile()).getCanonicalPath();
		} catch (IOException e) {
			// Throwables.propagate rethrows the IOException wrapped in a RuntimeException, so the
			// return below is never reached; it exists only because the language cannot see that
			// the call always throws.
			Throwables.propagate(e);
			return null;
		}
	}

	////////////////////////////////////////////////////////////////////////////
	// IComponentsProject methods
	////////////////////////////////////////////////////////////////////////////

	@Override
	public String getName() {
		return this.bundleName;
	}

	@Override
	public Iterable<IValidationRule> getValidationRules() {
		return this.validationRules.getAll();
	}

	@Override
	public IProject getWorkspaceProject() {
		// Bundle projects have no workspace counterpart; getClassPathFiles in ComponentsCore takes
		// this null as the cue to read the bundle instead.
		return null;
	}

	@Override
	public boolean isImplicitPluginProject() {
		return this.fIsImplicitPluginProject;
	}

	@Override
	public Bundle getBundle() {
		return this.bundle;
	}

	@Override
	public ByteSource getResourceInput(String resourcePath) {
		// Returns null rather than an empty source when the bundle has no entry at that path, so
		// callers must check for null.
		if (bundle.getEntry(resourcePath) != null) {
			return Bundles.asByteSource(bundle, resourcePath);
		} else {
			return null;
		}
	}

	@Override
	public String getAbsolutePath() {
		return this.absolutePath;
	}

}
