/*
 * Builds the model-query Context for the project that owns an MF root element, and exposes that
 * context's Explorer. The constructor works out the project type from the project's natures. It
 * then passes the project directory, the root DOM element and a WRElementRetriever to the builder.
 * Next it adds component plugin folders and, if the project has a style nature, a styling profile
 * and style plugin folders, all drawn from the referenced projects. The static getProjectType
 * methods run the same nature lookup without building a context.
 */
package com.cyderex.ide.core;

import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.cyderex.commons.eclipse.core.runtime.Statuses;
import com.cyderex.commons.internal.mf.MFElement;
import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.commons.mf.MFPlugin;
import com.cyderex.ide.components.core.ComponentsProjectType;
import com.cyderex.ide.styles.StylesPlugin;
import com.cyderex.ide.styles.core.IStyleModel;
import com.cyderex.ide.units.UnitsPlugin;
import com.cyderex.model.ElementRetriever;
import com.cyderex.model.ProjectType;
import com.cyderex.model.query.Context;
import com.cyderex.model.query.Explorer;
import com.cyderex.model.query.StylingProfile;
import com.cyderex.model.query.mobile.MobileExplorer;
import com.cyderex.model.query.webnew.NewWebExplorer;
import com.cyderex.model.query.webold.OldWebExplorer;

import java.io.File;

import org.dom4j.Element;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.Platform;

public final class WRContext {

	private final Context context;
	private final IProject project;

	public WRContext(IMFRootElement rootElement) {
		// The project is the one holding the MF file that backs this root element.
		this(rootElement, findProject(rootElement));
	}

	public WRContext(final IMFRootElement rootElement, IProject project) {
		// Only rootElement is checked. A null project fails later, when its natures or location
		// are read.
		Preconditions.checkNotNull(rootElement);
		this.project = project;
		final IProject[] referencedProjects = MFPlugin.getDefault()
			.getReferencedProjects(rootElement);
		final ProjectType projectType;
		try {
			// The enterprise flag comes from the root element's currentEnterpriseProjectName
			// attribute. It only changes the result for wrprojectnature projects.
			projectType = findProjectType(project,
				hasEnterpriseProject(rootElement));
		} catch (CoreException e) {
			// The checked CoreException is wrapped so the constructor need not declare it. A
			// project with no recognized nature fails here.
			throw new RuntimeException(
				"Error in determining the web project type", e);
		}
		final File projectDir = project.getLocation().toFile();
		// The cast throws ClassCastException if the root element is not an MFElement.
		final Element projectElem = ((MFElement) rootElement)
			.getDOMDocument()
			.getRootElement();
		final ElementRetriever elementRetriever = new WRElementRetriever(
			rootElement);
		Context.Builder builder = Context.builder(projectType, projectDir,
			projectElem, elementRetriever);

		// Component plugin folders come from the units model for this project's supported
		// components type. Paths are collected across all referenced projects.
		final ComponentsProjectType type = ComponentsProjectType
			.getSupportedType(project);
		for (String absolutePath : UnitsPlugin.getUnitModel(type)
			.getAbsolutePaths(referencedProjects)) {
			builder.addComponentsPlugin(new File(absolutePath));
		}

		String styleNatureId = CydeRexNatures
			.getSupportedStyleProjectNature(project);
		// A project without a supported style nature gets no styling profile and no style plugins.
		if (!Strings.isNullOrEmpty(styleNatureId)) {
			final StylingProfile stylingProfile = StylesPlugin
				.getStylingProfile(styleNatureId);
			builder.stylingProfile(stylingProfile);
			try {
				// Each supported style nature maps to a BuiltinStyle folder inside a generator
				// bundle. FileLocator.toFileURL turns that bundle entry into a local file URL.
				if ("com.cyderex.ide.styles.wrstylenature"
					.equals(styleNatureId)) {
					builder.addStylePlugin("BUILTIN",
						new File(FileLocator.toFileURL(Platform
							.getBundle("com.cyderex.generator.webapp")
							.getEntry("/MVC/BuiltinStyle"))
							.getFile()));
				} else if ("com.cyderex.ide.styles.mobilestylenature"
					.equals(styleNatureId)) {
					builder.addStylePlugin("BUILTIN",
						new File(FileLocator.toFileURL(Platform
							.getBundle("com.cyderex.generator.mobile")
							.getEntry("/BuiltinStyle"))
							.getFile()));
				} else {
					// This exception is thrown inside the try block. The catch below therefore
					// rewraps it, so callers see the BUILTIN-style error with this message as its
					// cause.
					throw new RuntimeException(
						"Unsupported style nature " + styleNatureId);
				}
			} catch (Exception e) {
				throw new RuntimeException("Error retrieving BUILTIN style "
					+ "for project " + project, e);
			}
			// Style plugins from referenced projects are added after BUILTIN, under the names the
			// style model reports.
			for (IStyleModel.StyleInfo style : StylesPlugin.getStyleModel()
				.getStyleInfos(styleNatureId, referencedProjects)) {
				builder.addStylePlugin(style.name, new File(style.absolutePath));
			}
		}

		this.context = builder.build();
	}

	public IProject getProject() {
		return this.project;
	}

	public Explorer getExplorer() {
		return this.context.getExplorer();
	}

	/**
	 * Guava Optional is absent when the context built an explorer of another kind. The other two
	 * typed getters below work the same way.
	 */
	public Optional<OldWebExplorer> getOldWebExplorer() {
		Explorer explorer = this.context.getExplorer();
		if (explorer instanceof OldWebExplorer) {
			return Optional.of(((OldWebExplorer) explorer));
		}
		return Optional.absent();
	}

	public Optional<NewWebExplorer> getNewWebExplorer() {
		Explorer explorer = this.context.getExplorer();
		if (explorer instanceof NewWebExplorer) {
			return Optional.of(((NewWebExplorer) explorer));
		}
		return Optional.absent();
	}

	public Optional<MobileExplorer> getMobileExplorer() {
		Explorer explorer = this.context.getExplorer();
		if (explorer instanceof MobileExplorer) {
			return Optional.of(((MobileExplorer) explorer));
		}
		return Optional.absent();
	}

	public static ProjectType getProjectType(IProject project,
		boolean hasEnterpriseProject) throws CoreException {
		Preconditions.checkNotNull(project);
		return findProjectType(project, hasEnterpriseProject);
	}

	public static ProjectType getProjectType(IMFRootElement rootElement)
		throws CoreException {
		Preconditions.checkNotNull(rootElement);
		final IProject project = findProject(rootElement);
		return findProjectType(project, hasEnterpriseProject(rootElement));
	}

	/**
	 * Natures are tested in a fixed order and the first match wins. For example, a project with
	 * both EnterpriseNature and WebNature yields ENTERPRISE.
	 */
	private static ProjectType findProjectType(IProject project,
		boolean hasEnterpriseProject) throws CoreException {
		if (project.hasNature("com.cyderex.ide.EnterpriseNature")) {
			return ProjectType.ENTERPRISE;
		}
		if (project.hasNature("com.cyderex.ide.DataModelNature")) {
			return ProjectType.DATAMODEL;
		}
		if (project.hasNature("com.cyderex.ide.WebModelNature")) {
			return ProjectType.WEBMODEL;
		}
		if (project.hasNature("com.cyderex.ide.ModuleNature")) {
			return ProjectType.MODULE;
		}
		if (project.hasNature("com.cyderex.ide.WebNature")) {
			return ProjectType.WEB;
		}
		if (project.hasNature("com.cyderex.ide.wrprojectnature")) {
			// A wrprojectnature project counts as WEBMODEL when its model names an enterprise
			// project, and as WEBPROJECT otherwise.
			if (hasEnterpriseProject) {
				return ProjectType.WEBMODEL;
			}
			return ProjectType.WEBPROJECT;
		}
		if (project.hasNature("com.cyderex.ide.DataServiceNature")) {
			return ProjectType.DATASERVICE;
		}
		if (project.hasNature("com.cyderex.ide.MobileNature")) {
			return ProjectType.MOBILE;
		}
		if (project.hasNature("com.cyderex.bpm.businessmodelingnature")) {
			return ProjectType.BPM;
		}
		throw new CoreException(
			Statuses.getErrorStatus(null,
				"Unrecognized nature of project '" + project.getName() + "'",
				WRCorePlugin.getDefault().getBundle()));
	}

	private static IProject findProject(IMFRootElement rootElement) {
		return MFPlugin.getDefault().getFile(rootElement).getProject();
	}

	private static boolean hasEnterpriseProject(IMFRootElement rootElement) {
		final Element projectElem = ((MFElement) rootElement).getDOMDocument()
			.getRootElement();
		final String enterpriseProjectName;
		// dom4j valueOf gives an empty string for a missing attribute. A missing name and a blank
		// name are therefore both treated as no enterprise project.
		enterpriseProjectName = projectElem.valueOf("@" + "currentEnterpriseProjectName");
		return !Strings.isNullOrEmpty(enterpriseProjectName);
	}
}
