/*
 * Style project for the "wrstylenature" nature, created either from a workspace project or from a
 * name and absolute path for a plugin-provided style. It declares a fixed list of supported
 * resource model types and answers true to both resource feature queries. It also lazily creates
 * one shared built-in style project from a bundle's MVC/BuiltinStyle folder.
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

final class StyleProject extends AbstractStyleProject {

	private static final List<ResourceModelType> SUPPORTED_RESOURCE_MODEL_TYPES = ImmutableList
			.<ResourceModelType> builder().add(ResourceModelType.UNKNOWN)
			.add(ResourceModelType.JS_DECLARATION)
			.add(ResourceModelType.JAVA_SCRIPT)
			.add(ResourceModelType.CSS_STYLESHEET)
			.add(ResourceModelType.NATIVE_PLUGIN).build();

	private static IStyleProject builtinStyleProject;
	/**
	 * Null means not yet computed. The workspace constructor sets false at once, so only the
	 * path-based constructor leaves it to be computed on the first call.
	 */
	private Boolean isImplicitPluginProject;

	public StyleProject(IProject project, IStyleModel styleModel) {
		super(project, styleModel, styleModel, "com.cyderex.ide.styles.wrstylenature");
		isImplicitPluginProject = false;
	}

	public StyleProject(String name, String absolutePath, IStyleModel styleModel) {
		super(name, absolutePath, styleModel, styleModel,
				"com.cyderex.ide.styles.wrstylenature");
	}

	@Override
	public boolean isImplicitPluginProject() {
		if (isImplicitPluginProject == null) {
			// True for the default style or for one named exactly "Reports" or "Excel"; computed
			// once and cached.
			isImplicitPluginProject = isDefault()
					|| "Reports".equals(getName())
					|| "Excel".equals(getName());
		}
		return isImplicitPluginProject;
	}
	
	@Override
	public IStyleProject getBuiltinStyleProject() {
		// Static, so the first caller's style model is used and the result is shared by every
		// StyleProject. A resolve failure is rethrown unchecked.
		if (builtinStyleProject == null) {
			try {
				Bundle pluginBundle = Platform
						.getBundle("com.cyderex.generator.webapp");
				URL url = FileLocator.resolve(pluginBundle.getEntry("/"));
				File file = new File(url.getFile());
				builtinStyleProject = new StyleProject(
						"$BUILTIN$",
						new StringBuilder(file.getAbsolutePath()).append(
								"/MVC/BuiltinStyle").toString(), getStyleModel());
			} catch (IOException ioException) {
				throw new RuntimeException(ioException);
			}
		}
		return builtinStyleProject;
	}

	@Override
	public boolean supportIEConditionForResources()  {
		return true;
	}

	@Override
	public boolean supportRTXContentForResources()  {
		return true;
	}

	@Override
	protected List<ResourceModelType> createSupportedResourceModelTypes() {
		return SUPPORTED_RESOURCE_MODEL_TYPES;
	}

}
