/*
 * Style project for the mobile style nature, supporting UNKNOWN, JavaScript, CSS and native-plugin
 * resources, with IE conditions and RTX content turned off. Its built-in style project is the
 * BuiltinStyle folder of the mobile generator bundle; it is created once and shared by all
 * instances.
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

final class MobileStyleProject extends AbstractStyleProject {

	/**
	 * Returned by createSupportedResourceModelTypes; the list is immutable.
	 */
	private static final List<ResourceModelType> SUPPORTED_RESOURCE_MODEL_TYPES =
			ImmutableList.<ResourceModelType>builder()
			.add(ResourceModelType.UNKNOWN)
			.add(ResourceModelType.JAVA_SCRIPT)
			.add(ResourceModelType.CSS_STYLESHEET)
			.add(ResourceModelType.NATIVE_PLUGIN)
			.build();

	/**
	 * Static, so the first instance to ask creates it with its own style model and every later
	 * instance reuses it.
	 */
	private static IStyleProject builtinStyleProject;

	public MobileStyleProject(IProject project, IStyleModel styleModel) {
		super(project, styleModel, styleModel, "com.cyderex.ide.styles.mobilestylenature");
		// Workspace-backed projects are never implicit plugin projects. The other constructor
		// leaves the flag null, so the answer is worked out from isDefault() on first use.
		isImplicitPluginProject = false;
	}

	public MobileStyleProject(String name, String absolutePath,
			IStyleModel styleModel) {
		super(name, absolutePath, styleModel, styleModel, "com.cyderex.ide.styles.mobilestylenature");
	}

	/**
	 * The field has no initializer, so the constructor's assignment above is not overwritten.
	 */
	private Boolean isImplicitPluginProject;
	
	@Override
	public boolean isImplicitPluginProject(){
		if (isImplicitPluginProject == null){
			isImplicitPluginProject = isDefault();
		}
		return isImplicitPluginProject;
	}

	@Override
	public IStyleProject getBuiltinStyleProject() {
        if (builtinStyleProject == null){
        	try {
            	Bundle pluginBundle = Platform.getBundle("com.cyderex.generator.mobile");
				// The bundle root is resolved to a file URL; "/BuiltinStyle" is appended to its
				// absolute path, and the project is named "$BUILTIN$".
				URL url = FileLocator.resolve(pluginBundle.getEntry("/"));
	            File file = new File(url.getFile());
	            builtinStyleProject = new MobileStyleProject("$BUILTIN$", file.getAbsolutePath() + "/BuiltinStyle", this.getStyleModel());
			} catch (IOException e1) {
                // An IOException while resolving is rethrown unchecked, and the field stays null
                // for a later retry.
                throw new RuntimeException(e1);
			}
        }
        return builtinStyleProject;
	}

	@Override
	public boolean supportIEConditionForResources(){
		return false;
	}

	@Override
	public boolean supportRTXContentForResources(){
		return false;
	}

	@Override
	protected List<ResourceModelType> createSupportedResourceModelTypes() {
		return SUPPORTED_RESOURCE_MODEL_TYPES;
	}
}
