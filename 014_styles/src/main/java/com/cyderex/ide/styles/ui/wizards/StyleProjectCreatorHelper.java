/*
 * Builds and fills style projects for the project wizards. createStyleProjectDescription maps one
 * of three nature ids to a builder and returns an unsaved description. createProject runs inside
 * the wizard's workspace operation: it creates and opens the project, writes plugin.xml and
 * META-INF/MANIFEST.MF from bundled prototypes, and builds the folder tree. It then copies
 * components.css when the styling profile names one and writes Layout.xml. Prototypes are class
 * resources loaded relative to AbstractStyleProjectWizard. Each occurrence of #ProjectName# in
 * them is replaced by the project name. Natures are read back from the created project, so its
 * description must be created first.
 */
package com.cyderex.ide.styles.ui.wizards;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.cyderex.commons.eclipse.core.resources.ProjectBuilders;
import com.cyderex.commons.eclipse.core.resources.ProjectNatures;
import com.cyderex.commons.eclipse.core.runtime.Logs;
import com.cyderex.ide.styles.StylesPlugin;
import com.cyderex.ide.styles.core.IStyleProject;
import com.cyderex.model.query.StylingProfile;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectDescription;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IWorkspace;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.OperationCanceledException;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.SubProgressMonitor;
import org.osgi.framework.Bundle;

public final class StyleProjectCreatorHelper {

	private StyleProjectCreatorHelper() {

	}

	/**
	 * Creates a project description with the given nature and the matching builder for the given
	 * <code>natureId</code>. This does NOT create the project.
	 * 
	 * @return the created {@link IProjectDescription}
	 */
	public static IProjectDescription createStyleProjectDescription(final String name, final URI location,
			String natureId) {
		final String builderId;
		// Each nature id has its own builder; mobilestylenature maps to mobilestylebuilder. Any
		// other id, including null, throws before a description exists.
		if ("com.cyderex.ide.styles.wrstylenature".equals(natureId)) {
			builderId = "com.cyderex.ide.styles.stylebuilder";
		} else if ("com.cyderex.ide.styles.webstylenature".equals(natureId)) {
			builderId = "com.cyderex.ide.styles.webstylebuilder";
		} else if ("com.cyderex.ide.styles.mobilestylenature".equals(natureId)) {
			builderId = "com.cyderex.ide.styles.mobilestylebuilder";
		} else {
			throw new RuntimeException("Invalid style project nature " + natureId);
		}

		final IWorkspace workspace = ResourcesPlugin.getWorkspace();
		final IProjectDescription description = workspace.newProjectDescription(name);
		// A null URI keeps the project in the workspace's default location.
		description.setLocationURI(location);
		// Every style project also gets the PDE plugin nature, which matches the plugin.xml and
		// MANIFEST.MF written by createProject.
		description.setNatureIds(new String[] { natureId, "org.eclipse.pde.PluginNature" });
		ProjectBuilders.addBuilder(description, builderId);
		return description;
	}

	/**
	 * Creates and opens the project, then fills it with the plugin descriptors, the folder structure and the
	 * layout of the style.
	 * 
	 * @throws Throwable
	 */
	public static void createProject(final IProjectDescription description, final IProject projectHandle,
			final IProgressMonitor monitor) throws Throwable {

		try {
			// Each step below that takes a sub-monitor claims 10 of these 90 units.
			monitor.beginTask("", 90); //$NON-NLS-1$
			projectHandle.create(description, new SubProgressMonitor(monitor, 10));
			// Cancellation is checked once, right after creation. The exception passes unchanged
			// through the wizard's operation.
			if (monitor.isCanceled()) {
				throw new OperationCanceledException();
			}
			String projectName = projectHandle.getName();
			// BACKGROUND_REFRESH opens the project without waiting for a full refresh of its local
			// content.
			projectHandle.open(IResource.BACKGROUND_REFRESH, new SubProgressMonitor(monitor, 10));

			String pluginXMLPrototypeFile;
			String manifestMFPrototypeFile;
			// wrstylenature and webstylenature share the web prototypes. A project with none of
			// the three natures throws, and the finally block still calls done.
			if (ProjectNatures.hasNature(projectHandle, "com.cyderex.ide.styles.wrstylenature")) {
				pluginXMLPrototypeFile = "web_eclipsePlugin.xml";
				manifestMFPrototypeFile = "web_eclipseMANIFEST.MF";
			} else if (ProjectNatures.hasNature(projectHandle, "com.cyderex.ide.styles.webstylenature")) {
				pluginXMLPrototypeFile = "web_eclipsePlugin.xml";
				manifestMFPrototypeFile = "web_eclipseMANIFEST.MF";
			} else if (ProjectNatures.hasNature(projectHandle, "com.cyderex.ide.styles.mobilestylenature")) {
				pluginXMLPrototypeFile = "mobile_eclipsePlugin.xml";
				manifestMFPrototypeFile = "mobile_eclipseMANIFEST.MF";
			} else {
				throw new RuntimeException();
			}

			// create the plugin.xml file
			final IFile pluginFile = projectHandle.getFile("plugin.xml");
			// Loads the prototype as a class resource from AbstractStyleProjectWizard's package.
			String pluginFileContent = IOUtils
					.toString(AbstractStyleProjectWizard.class.getResource(pluginXMLPrototypeFile));
			// StringUtils.replace swaps every occurrence, so for project Blue each #ProjectName#
			// becomes Blue; true forces the write over a local file that is out of sync.
			pluginFile.create(IOUtils.toInputStream(StringUtils.replace(pluginFileContent, "#ProjectName#", projectName)),
					true, new SubProgressMonitor(monitor, 10));

			// create the /META-INF folder
			IFolder folder = projectHandle.getFolder("META-INF");
			// Created before MANIFEST.MF, which must live inside it.
			folder.create(true, true, new SubProgressMonitor(monitor, 10));

			// create the MANIFEST.MF file
			IFile manifestFile = folder.getFile("MANIFEST.MF");
			String manifestFileContent = IOUtils
					.toString(AbstractStyleProjectWizard.class.getResource(manifestMFPrototypeFile));
			manifestFile.create(IOUtils.toInputStream(StringUtils.replace(manifestFileContent, "#ProjectName#", projectName)),
					true, new SubProgressMonitor(monitor, 10));

			// create the main folder
			IFolder mainFolder = StyleProjectCreatorHelper.prepareProjectStructure(projectHandle);
			Preconditions.checkState(mainFolder.exists());

			// create the components.css file
			StylingProfile stylingProfile = StylesPlugin.getStylingProfile(projectHandle);
			String masterComponentsCssPath = stylingProfile.getDefaultComponentsCssPath();
			boolean hasMasterComponentsCssPath = !Strings.isNullOrEmpty(masterComponentsCssPath);

			if (hasMasterComponentsCssPath) {
				InputStream inStream = null;
				try {
					// The profile's default style is used as a bundle symbolic name.
					// FileLocator.openStream with false reads the path literally, with no
					// $nl$-style substitution.
					Bundle bundle = Platform.getBundle(stylingProfile.getDefaultStyle());
					// Load components.css
					inStream = FileLocator.openStream(bundle, new Path(masterComponentsCssPath), false);

					// components.css location:
					IFolder cssFolder = mainFolder.getFolder("css");
					Preconditions.checkState(cssFolder.exists());
					IFile cssFile = cssFolder.getFile("components.css");
					cssFile.create(inStream, true, new SubProgressMonitor(monitor, 10));

				} catch (IOException e) {
					// A failed read is only logged. Creation goes on, and Layout.xml is still
					// written from LayoutWithCss.xml.
					Logs.logError(e, StylesPlugin.getDefault().getBundle());
				} finally {
					// closeQuietly also accepts the null left when opening the stream failed.
					IOUtils.closeQuietly(inStream);
				}
			}

			// create the Layout.xml for the style

			final String masterFileName;
			// The Layout prototype follows whether the profile names a components.css path, not
			// whether the copy succeeded.
			if (hasMasterComponentsCssPath) {
				masterFileName = "LayoutWithCss.xml";
			} else {
				masterFileName = "LayoutWithoutCss.xml";
			}

			StyleProjectCreatorHelper.createLayoutXML(masterFileName, AbstractStyleProjectWizard.class, projectHandle, monitor);

		} finally {
			// Runs on success, cancellation and failure alike, so the monitor is always closed.
			monitor.done();
		}
	}

	private static IFolder prepareProjectStructure(IProject projectHandle) throws CoreException {
		// create the default resource at workspace
		String normalizedProjectName = projectHandle.getName();
		// Only spaces are replaced: a project named My Style gets the main folder My_Style.
		if (StringUtils.contains(normalizedProjectName, " ")) {
			normalizedProjectName = StringUtils.replace(normalizedProjectName, " ", "_");
		}

		IFolder mainFolder = projectHandle.getFolder(normalizedProjectName);
		mainFolder.create(true, true, new NullProgressMonitor());
		// create the css dir
		IFolder newFolder = mainFolder.getFolder("css");
		newFolder.create(true, true, new NullProgressMonitor());

		// The two web natures get only the css folder. Mobile projects also get images, js/lib and
		// js/directive under the main folder, plus NativePlugins at the project root.
		if (ProjectNatures.hasNature(projectHandle, "com.cyderex.ide.styles.wrstylenature")) {
			// nothing to do
		} else if (ProjectNatures.hasNature(projectHandle, "com.cyderex.ide.styles.webstylenature")) {
			// nothing to do
		} else if (ProjectNatures.hasNature(projectHandle, "com.cyderex.ide.styles.mobilestylenature")) {

			newFolder = mainFolder.getFolder("images");
			newFolder.create(true, true, new NullProgressMonitor());

			newFolder = projectHandle.getFolder("NativePlugins");
			newFolder.create(true, true, new NullProgressMonitor());

			newFolder = mainFolder.getFolder("js");
			newFolder.create(true, true, new NullProgressMonitor());

			IFolder library = newFolder.getFolder("lib");
			library.create(true, true, new NullProgressMonitor());

			IFolder directive = newFolder.getFolder("directive");
			directive.create(true, true, new NullProgressMonitor());

		} else {
			// Reached only by a project that has none of the three style natures.
			throw new RuntimeException("Invalid style project nature");
		}

		return mainFolder;
	}

	private static void createLayoutXML(String masterFileName, Class<?> resourceOwner, IProject projectHandle,
			IProgressMonitor monitor)
			throws IOException, CoreException {
		// The file name is resolved relative to resourceOwner's package.
		String layoutFileContent = IOUtils.toString(resourceOwner.getResource(masterFileName));
		layoutFileContent = StringUtils.replace(layoutFileContent, "#ProjectName#", projectHandle.getName());
		final IFile layoutFile = projectHandle.getFile("Layout.xml");
		layoutFile.create(IOUtils.toInputStream(layoutFileContent), true, new SubProgressMonitor(monitor, 10));
	}

	/**
	 * Matches ignoring case and only against style projects that are not workspace projects, so
	 * "blue" matches a predefined style named Blue. projectName must not be null.
	 */
	public static final boolean predefinedStyleProjectAlreadyExists(final String projectName) {
		for (IStyleProject styleProject : StylesPlugin.getAllStyleProjects()) {
			if (!styleProject.isWorkspaceProject()) {
				String name = styleProject.getName();
				if (projectName.equalsIgnoreCase(name)) {
					return true;
				}
			}
		}
		return false;
	}

}
