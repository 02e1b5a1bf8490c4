/*
 * Describes a web style project tied to a single nature id. It can be built from a workspace
 * project or from a name plus a working directory. It decides lazily whether it is an implicit
 * plugin project. It also builds, once per class, a shared built-in project from a folder inside
 * the mobile generator bundle, and it exposes a fixed list of supported resource model types.
 */
package com.cyderex.ide.styles.internal.core;

import com.google.common.collect.ImmutableList;
import com.cyderex.ide.styles.core.AbstractStyleProject;
import com.cyderex.ide.styles.core.IStyleModel;
import com.cyderex.ide.styles.core.IStyleProject;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.List;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.Platform;
import org.osgi.framework.Bundle;

final class WebStyleProject extends AbstractStyleProject {
	/**
	 * Immutable and built once. createSupportedResourceModelTypes returns this same instance for
	 * every project, in the order listed.
	 */
	private static final List<ResourceModelType> SUPPORTED_RESOURCE_MODEL_TYPES = //
	ImmutableList.<ResourceModelType> builder()//
			.add(ResourceModelType.UNKNOWN)//
			.add(ResourceModelType.JAVA_SCRIPT)//
			.add(ResourceModelType.CSS_STYLESHEET)//
			.add(ResourceModelType.NATIVE_PLUGIN)//
			.build();

	/**
	 * Static cache shared by every instance. The first call to getBuiltinStyleProject builds it
	 * with that caller's style model, and later callers get the same object whatever model they
	 * hold.
	 */
	private static IStyleProject builtinStyleProject;

	public WebStyleProject(IProject project, IStyleModel styleModel) {
		super(project, styleModel, styleModel, "com.cyderex.ide.styles.webstylenature");
		// A workspace-backed project is fixed at false here. Because the field is then non-null,
		// the lazy isDefault() check is never reached for it.
		isImplicitPluginProject = false;
	}

	public WebStyleProject(String name, String workingDirectoryLocation, IStyleModel styleModel) {
		super(name, workingDirectoryLocation, styleModel, styleModel, "com.cyderex.ide.styles.webstylenature");
	}

	/**
	 * Null means not yet decided. Only the name-and-directory constructor leaves it null.
	 */
	private Boolean isImplicitPluginProject;

	@Override
	public boolean isImplicitPluginProject() {
		// Worked out once from isDefault() and then cached, so later calls skip the check.
		if (isImplicitPluginProject == null) {
			isImplicitPluginProject = isDefault();
		}
		return isImplicitPluginProject;
	}

	@Override
	public IStyleProject getBuiltinStyleProject() {
		if (builtinStyleProject == null) {
			try {
				Bundle pluginBundle = Platform.getBundle("com.cyderex.generator.mobile");
				// The bundle root is resolved to a local URL and turned into a File.
				// getAbsolutePath drops any trailing slash, so a root at /p/plugin/ gives the
				// directory /p/plugin/BuiltinStyle.
				URL url = FileLocator.resolve(pluginBundle.getEntry("/"));
				File file = new File(url.getFile());
				builtinStyleProject = new WebStyleProject("$BUILTIN$", file.getAbsolutePath() + "/BuiltinStyle", getStyleModel());
			} catch (IOException e1) {
				// The IOException is rethrown unchecked. The cache stays null, so the next call
				// tries again.
				throw new RuntimeException(e1);
			}
		}
		return builtinStyleProject;
	}

	@Override
	public boolean supportIEConditionForResources() {
		return false;
	}

	@Override
	public boolean supportRTXContentForResources() {
		return false;
	}

	@Override
	protected List<ResourceModelType> createSupportedResourceModelTypes() {
		return SUPPORTED_RESOURCE_MODEL_TYPES;
	}

}
