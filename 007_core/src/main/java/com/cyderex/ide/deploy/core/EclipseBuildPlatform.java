/*
 * Implements the build platform on top of the running Eclipse instance. The constructor resolves
 * the install directory once and snapshots the locations of unit and style projects that live
 * outside the workspace, grouped by project nature. Later calls either read that snapshot
 * (getPlugins) or ask the OSGi runtime for a bundle's directory (getPlugin), while version and
 * edition come from product constants. Because the map is filled only during construction,
 * projects that appear afterwards are not reflected until a new instance is created.
 */
package com.cyderex.ide.deploy.core;

import com.google.common.collect.HashMultimap;
import com.google.common.collect.Multimap;
import com.cyderex.commons.eclipse.core.resources.Workspaces;
import com.cyderex.commons.startup.ProductUtils;
import com.cyderex.commons.startup.WRUIStartupPlugin;
import com.cyderex.ide.components.core.ComponentsProjectType;
import com.cyderex.ide.styles.StylesPlugin;
import com.cyderex.ide.styles.core.IStyleProject;
import com.cyderex.ide.units.UnitsPlugin;
import com.cyderex.ide.units.core.IUnitProject;
import com.cyderex.project.build.BuildException;
import com.cyderex.project.build.BuildPlatform;
import com.cyderex.project.build.ProjectNature;

import java.io.File;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.Platform;
import org.osgi.framework.Bundle;

public class EclipseBuildPlatform  implements BuildPlatform {

	/**
	 * HashMultimap keeps each distinct File only once per nature, so a project path reported twice
	 * for the same nature collapses into one entry.
	 */
	private Multimap<ProjectNature, File> projectsByNature = HashMultimap.create(); 

	private final File installDir;
	
	@SuppressWarnings("restriction")
	public EclipseBuildPlatform() throws Exception {
		super();
		File tempInstallDir = null;
		// when launched from PDE, the install dir is the parent of the workspace root
		if("true".equals(System.getProperty("eclipse.pde.launch"))) {
			tempInstallDir = Workspaces.getRoot().getLocation().toFile().getParentFile();
		} else {
			// Outside a PDE launch, the path part of the platform install location URL is used as
			// the directory, without any further decoding.
			tempInstallDir = new File(Platform.getInstallLocation().getURL().getFile());
		}
		installDir = tempInstallDir;
		// Each of the six loops below follows the same pattern: it adds only projects for which
		// isWorkspaceProject is false, keyed by the nature that matches its model or nature id.
		for(IUnitProject prj : UnitsPlugin.getUnitModel(ComponentsProjectType.WEB_OLD).getUnitProjects(null)) {
			if(!prj.isWorkspaceProject())
				projectsByNature.put(ProjectNature.WEB_COMPONENTS_OLD, new File(prj.getAbsolutePath()));
		}
		for(IUnitProject prj : UnitsPlugin.getUnitModel(ComponentsProjectType.WEB).getUnitProjects(null)) {
			if(!prj.isWorkspaceProject())
				projectsByNature.put(ProjectNature.WEB_COMPONENTS, new File(prj.getAbsolutePath()));
		}
		for(IUnitProject prj : UnitsPlugin.getUnitModel(ComponentsProjectType.MOBILE).getUnitProjects(null)) {
			if(!prj.isWorkspaceProject())
				projectsByNature.put(ProjectNature.MOBILE_COMPONENTS, new File(prj.getAbsolutePath()));
		}
		// Style projects are selected by nature id string rather than by project type, one query
		// per style nature.
		for(IStyleProject prj : StylesPlugin.getStyleModel().getStyleProjects("com.cyderex.ide.styles.wrstylenature", null)) {
			if(!prj.isWorkspaceProject())
				projectsByNature.put(ProjectNature.WEB_STYLE_OLD, new File(prj.getAbsolutePath()));
		}
		for(IStyleProject prj : StylesPlugin.getStyleModel().getStyleProjects("com.cyderex.ide.styles.webstylenature", null)) {
			if(!prj.isWorkspaceProject())
				projectsByNature.put(ProjectNature.WEB_STYLE, new File(prj.getAbsolutePath()));
		}
		for(IStyleProject prj : StylesPlugin.getStyleModel().getStyleProjects("com.cyderex.ide.styles.mobilestylenature", null)) {
			if(!prj.isWorkspaceProject())
				projectsByNature.put(ProjectNature.MOBILE_STYLE, new File(prj.getAbsolutePath()));
		}
	}

	@Override
	public File getInstallDir() {
		return this.installDir;
	}

	@Override
	public String getVersion() {
		// Joins the two product constants with a dot, e.g. VERSION 8 and BUILD_ID 1234 give
		// "8.1234".
		return new StringBuilder(String.valueOf(ProductUtils.VERSION)).append('.').append(ProductUtils.BUILD_ID).toString();
	}

	@Override
	public String getEdition() throws BuildException {
		return WRUIStartupPlugin.EDITION_ID.licenseEdition.getExternalName();
	}

	@Override
	public File getPlugin(String id) {
		// Platform.getBundle returns null for an unknown id, and getLocation then fails and
		// reports the bundle as "NULL" in its exception message.
		return getLocation(Platform.getBundle(id));
	}

	@Override
	public Set<File> getPlugins(ProjectNature nature) {
		Collection<File> files = projectsByNature.get(nature);
		if(files!=null)
			return Collections.unmodifiableSet(new HashSet<File>(files));
		else
			return Collections.emptySet();
	}
	
	private File getLocation(Bundle bundle) {
		try {
			// FileLocator.toFileURL resolves the bundle root to a file: URL, extracting the bundle
			// to disk if needed. Catching Throwable turns any failure, including a null bundle,
			// into one unchecked exception.
			return new File(FileLocator.toFileURL(bundle.getEntry("/")).getFile());
		} catch(Throwable t) {
			throw new RuntimeException("Unable to retrieve location for bundle " + (bundle!=null ? bundle.getSymbolicName() : "NULL"), t);
		}
	}

}
