/*
 * Turns dependency project names into display status and supplies candidate name sets for the
 * project editor's dependencies page. getProjectStatus looks a name up among component projects,
 * then style projects, then plain workspace projects. It returns a status holding a label suffix,
 * an image and, for open projects, a nature kind. The abstract label provider renders each name
 * element through that status. The suppliers rescan the component, style or workspace models on
 * every call and return new hash sets of names, leaving out empty names.
 */
package com.cyderex.ide.ui.editors;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.base.Supplier;
import com.google.common.collect.Sets;
import com.cyderex.commons.eclipse.core.resources.ProjectNatures;
import com.cyderex.commons.eclipse.core.resources.Workspaces;
import com.cyderex.ide.components.core.ComponentsProjectType;
import com.cyderex.ide.core.CydeRexNatures;
import com.cyderex.ide.styles.StylesImages;
import com.cyderex.ide.styles.StylesPlugin;
import com.cyderex.ide.styles.core.IStyleProject;
import com.cyderex.ide.ui.WebMLImages;
import com.cyderex.ide.units.ComponentsImages;
import com.cyderex.ide.units.UnitsPlugin;
import com.cyderex.ide.units.core.IUnitProject;

import java.util.Collection;
import java.util.Set;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.swt.graphics.Image;

public final class ProjectEditorReferencedProjectsHelper {

	private ProjectEditorReferencedProjectsHelper() {
		// Unused
	}

	/**
	 * Tree elements are either project names as Strings, CustomRoot nodes or workspace resources;
	 * passing an IProject fails on purpose, and any other type fails at the String cast.
	 * Subclasses decide how a name maps to a status and an open image.
	 */
	static abstract class _LabelProvider extends LabelProvider {

		@Override
		public final Image getImage(Object element) {
			if (element instanceof IProject) {
				throw new RuntimeException(
						"Per projects use the name instead of project!");
			}
			if (element instanceof AbstractProjectEditorDependenciesPart.CustomRoot) {
				return ((AbstractProjectEditorDependenciesPart.CustomRoot) element).image;
			}
			if (element instanceof IResource) {
				return AbstractProjectEditorSubPart.EXPLORER_LABEL_PROVIDER
						.getImage(element);
			}
			// The status is looked up on every call, so the icon follows workspace changes without
			// any cached state.
			String prjName = (String) element;
			ProjectStatus status = getProjectStatus(prjName);
			if (status != null && status.isOpen) {
				return getOpenImage(prjName, status);
			}
			// The comparison is by identity against the shared CLOSED constant; a null status and
			// MISSING both fall through to the missing image.
			if (status == ProjectStatus.CLOSED) {
				return AbstractProjectEditorDependenciesPart.CLOSED_IMAGE;
			}
			return AbstractProjectEditorDependenciesPart.MISSING_IMAGE;
		}

		protected abstract ProjectStatus getProjectStatus(String prjName);
		
		protected abstract Image getOpenImage(String prjName, ProjectStatus status);

		@Override
		public final String getText(Object element) {
			if (element instanceof IProject) {
				throw new RuntimeException(
						"Per projects use the name instead of project!");
			}
			if (element instanceof AbstractProjectEditorDependenciesPart.CustomRoot) {
				return ((AbstractProjectEditorDependenciesPart.CustomRoot) element).label;
			}
			if (element instanceof IResource) {
				return AbstractProjectEditorSubPart.EXPLORER_LABEL_PROVIDER
						.getText(element);
			}
			ProjectStatus status = getProjectStatus((String) element);
			String txt = computeLabel((String) element);
			// The suffix is appended after the computed label, e.g. a plug-in components project
			// named "base" reads "base  (plug-in)", and an open workspace project gets an empty
			// suffix.
			return txt + (status != null ? status.endingMessage : "");
		}

		/**
		 * Hook for subclasses that want a different base text; the status suffix is still appended
		 * by getText.
		 */
		protected String computeLabel(String element) {
			return element;
		}

	}

	/**
	 * Invariant: an open status always has a non-null image, checked in the constructor. MISSING
	 * and CLOSED are shared instances without images; every open status is a new
	 * ProjectStatusWithNature.
	 */
	public static class ProjectStatus {
		static final ProjectStatus MISSING = new ProjectStatus(
				"  (project not in workspace)", false, null);
		static final ProjectStatus CLOSED = new ProjectStatus(
				"  (project closed)", false, null);
		public final String endingMessage;
		public final boolean isOpen;
		public final Image image;

		private ProjectStatus(String message, boolean isOpen, Image image) {
			// A null message becomes an empty suffix, so getText never appends "null".
			endingMessage = Strings.nullToEmpty(message);
			this.isOpen = isOpen;
			this.image = image;
			if (isOpen) {
				Preconditions.checkNotNull(image);
			}
		}

	}

	/**
	 * Always open, and so always carries both an image and a non-null nature.
	 */
	final static class ProjectStatusWithNature extends ProjectStatus {
		public final AbstractProjectEditorDependenciesPart.Nature nature;

		private ProjectStatusWithNature(String message, Image image,
				AbstractProjectEditorDependenciesPart.Nature nature) {
			super(message, true, image);
			this.nature = nature;
			Preconditions.checkNotNull(nature);
		}

	}

	/**
	 * Each call rescans the workspace and returns a new set. Open projects with no generic
	 * CydeRex nature are included; unnamed or closed projects are skipped.
	 */
	public final static Supplier<Set<String>> OTHER_PROJECTS_SUPPLIER = new Supplier<Set<String>>() {
		@Override
		public Set<String> get() {
			Set<String> set = Sets.newHashSet();
			for (IProject prj : Workspaces.getRoot().getProjects()) {
				String prjName = prj.getName();
				if (Strings.isNullOrEmpty(prjName) || !prj.isOpen()) {
					continue;
				}
				if (CydeRexNatures.getGenericWRNature(prj) == null) {
					set.add(prjName);
				}
			}
			return set;
		}
	};
	
	/**
	 * Returns open, named projects that have the given nature. Each match must also have the data
	 * service nature, otherwise checkState throws IllegalStateException and no set is returned.
	 */
	public static Collection<? extends String> getDataServerProjectNamesByNature(String natureId) {
		Set<String> set = Sets.newHashSet();
		for (IProject prj : Workspaces.getRoot().getProjects()) {
			String prjName = prj.getName();
			if (Strings.isNullOrEmpty(prjName) || !prj.isOpen()) {
				continue;
			}
			if (ProjectNatures.hasNature(prj, natureId)) {
				Preconditions.checkState(ProjectNatures.hasNature(prj, "com.cyderex.ide.DataServiceNature"));
				set.add(prjName);
			}
		}
		return set;
	}
	
	/**
	 * Open, named workspace projects with the business modeling nature, collected again on every
	 * call.
	 */
	static final Supplier<Set<String>> BPM_PROJECTS_SUPPLIER = new Supplier<Set<String>>() {
		@Override
		public Set<String> get() {
			Set<String> set = Sets.newHashSet();
			for (IProject prj : Workspaces.getRoot().getProjects()) {
				String prjName = prj.getName();
				if (Strings.isNullOrEmpty(prjName) || !prj.isOpen()) {
					continue;
				}
				if (ProjectNatures.hasNature(prj, "com.cyderex.bpm.businessmodelingnature")) {
					set.add(prjName);
				}
			}
			return set;
		}
	};

	/**
	 * The implicit-plugin suppliers below keep only implicit plug-in projects of one model or
	 * style nature and drop those with an empty name; the non-implicit suppliers further down keep
	 * the complement.
	 */
	static final Supplier<Set<String>> IMPLICIT_WEB_COMPONENTS_PLUGIN_PROJECTS_SUPPLIER_OLD = new Supplier<Set<String>>() {
		@Override
		public Set<String> get() {
			Set<String> set = Sets.newHashSet();
			for (IUnitProject prj : UnitsPlugin.getUnitModel(
					ComponentsProjectType.WEB_OLD).getUnitProjects(null)) {
				if (prj.isImplicitPluginProject()) {
					String prjName = prj.getInternalName();
					if (Strings.isNullOrEmpty(prjName)) {
						continue;
					}
					set.add(prjName);
				}
			}
			return set;
		}
	};

	static final Supplier<Set<String>> IMPLICIT_MOBILE_COMPONENTS_PLUGIN_PROJECTS_SUPPLIER = new Supplier<Set<String>>() {
		@Override
		public Set<String> get() {
			Set<String> set = Sets.newHashSet();
			for (IUnitProject prj : UnitsPlugin.getUnitModel(
					ComponentsProjectType.MOBILE).getUnitProjects(null)) {
				if (prj.isImplicitPluginProject()) {
					String prjName = prj.getInternalName();
					if (Strings.isNullOrEmpty(prjName)) {
						continue;
					}
					set.add(prjName);
				}
			}
			return set;
		}
	};
	
	static final Supplier<Set<String>> IMPLICIT_WEB_COMPONENTS_PLUGIN_PROJECTS_SUPPLIER = new Supplier<Set<String>>() {
		@Override
		public Set<String> get() {
			Set<String> set = Sets.newHashSet();
			for (IUnitProject prj : UnitsPlugin.getUnitModel(
					ComponentsProjectType.WEB).getUnitProjects(null)) {
				if (prj.isImplicitPluginProject()) {
					String prjName = prj.getInternalName();
					if (Strings.isNullOrEmpty(prjName)) {
						continue;
					}
					set.add(prjName);
				}
			}
			return set;
		}
	};

	/**
	 * Unlike the other component suppliers, this one also leaves out projects whose external name
	 * is in the palette handler's hidden set, which is checked before the empty-name test.
	 */
	public final static Supplier<Set<String>> WEB_COMPONENTS_PROJECTS_SUPPLIER_OLD = new Supplier<Set<String>>() {
		@Override
		public Set<String> get() {
			Set<String> set = Sets.newHashSet();
			for (IUnitProject prj : UnitsPlugin.getUnitModel(
					ComponentsProjectType.WEB_OLD).getUnitProjects(null)) {
				if (prj.isImplicitPluginProject()) {
					continue;
				}
				String prjName = prj.getInternalName();
				if (AbstractCydeRexViewEditorPaletteHandler
						.getHiddenExternalNames().contains(
								prj.getExternalName())) {
					continue;
				}
				if (Strings.isNullOrEmpty(prjName)) {
					continue;
				}
				set.add(prjName);
			}
			return set;
		}
	};

	/**
	 * Same filtering as the web supplier below, with no hidden-name check.
	 */
	public final static Supplier<Set<String>> MOBILE_COMPONENTS_PROJECTS_SUPPLIER = new Supplier<Set<String>>() {
		@Override
		public Set<String> get() {
			Set<String> set = Sets.newHashSet();
			for (IUnitProject prj : UnitsPlugin.getUnitModel(
					ComponentsProjectType.MOBILE).getUnitProjects(null)) {
				if (prj.isImplicitPluginProject()) {
					continue;
				}
				String prjName = prj.getInternalName();
				if (Strings.isNullOrEmpty(prjName)) {
					continue;
				}
				set.add(prjName);
			}
			return set;
		}
	};

	public final static Supplier<Set<String>> WEB_COMPONENTS_PROJECTS_SUPPLIER = new Supplier<Set<String>>() {
		@Override
		public Set<String> get() {
			Set<String> set = Sets.newHashSet();
			for (IUnitProject prj : UnitsPlugin.getUnitModel(
					ComponentsProjectType.WEB).getUnitProjects(null)) {
				if (prj.isImplicitPluginProject()) {
					continue;
				}
				String prjName = prj.getInternalName();
				if (Strings.isNullOrEmpty(prjName)) {
					continue;
				}
				set.add(prjName);
			}
			return set;
		}
	};

	/**
	 * Style projects are read through the style model by nature id, and their names come from
	 * getName instead of an internal name.
	 */
	static final Supplier<Set<String>> IMPLICIT_WEB_STYLE_PLUGIN_PROJECTS_SUPPLIER_OLD = new Supplier<Set<String>>() {
		@Override
		public Set<String> get() {
			Set<String> set = Sets.newHashSet();
			for (IStyleProject prj : StylesPlugin.getStyleModel()
					.getStyleProjects("com.cyderex.ide.styles.wrstylenature",
							null)) {
				if (prj.isImplicitPluginProject()) {
					String prjName = prj.getName();
					if (Strings.isNullOrEmpty(prjName)) {
						continue;
					}
					set.add(prjName);
				}
			}
			return set;
		}
	};

	static final Supplier<Set<String>> IMPLICIT_WEB_STYLE_PLUGIN_PROJECTS_SUPPLIER = new Supplier<Set<String>>() {
		@Override
		public Set<String> get() {
			Set<String> set = Sets.newHashSet();
			for (IStyleProject prj : StylesPlugin.getStyleModel()
					.getStyleProjects("com.cyderex.ide.styles.webstylenature", null)) {
				if (prj.isImplicitPluginProject()) {
					String prjName = prj.getName();
					if (Strings.isNullOrEmpty(prjName)) {
						continue;
					}
					set.add(prjName);
				}
			}
			return set;
		}
	};

	static final Supplier<Set<String>> IMPLICIT_MOBILE_STYLE_PLUGIN_PROJECTS_SUPPLIER = new Supplier<Set<String>>() {
		@Override
		public Set<String> get() {
			Set<String> set = Sets.newHashSet();
			for (IStyleProject prj : StylesPlugin.getStyleModel()
					.getStyleProjects("com.cyderex.ide.styles.mobilestylenature",
							null)) {
				if (prj.isImplicitPluginProject()) {
					String prjName = prj.getName();
					if (Strings.isNullOrEmpty(prjName)) {
						continue;
					}
					set.add(prjName);
				}
			}
			return set;
		}
	};

	/**
	 * Non-implicit counterpart of the style suppliers above: implicit plug-in projects are
	 * skipped, and every other style project with a non-empty name is kept.
	 */
	public final static Supplier<Set<String>> WEB_STYLE_PROJECTS_SUPPLIER_OLD = new Supplier<Set<String>>() {
		@Override
		public Set<String> get() {
			Set<String> set = Sets.newHashSet();
			for (IStyleProject prj : StylesPlugin.getStyleModel()
					.getStyleProjects("com.cyderex.ide.styles.wrstylenature",
							null)) {
				if (prj.isImplicitPluginProject()) {
					continue;
				}
				String prjName = prj.getName();
				if (Strings.isNullOrEmpty(prjName)) {
					continue;
				}
				set.add(prjName);
			}
			return set;
		}
	};
	
	public final static Supplier<Set<String>> WEB_STYLE_PROJECTS_SUPPLIER = new Supplier<Set<String>>() {
		@Override
		public Set<String> get() {
			Set<String> set = Sets.newHashSet();
			for (IStyleProject prj : StylesPlugin.getStyleModel()
					.getStyleProjects("com.cyderex.ide.styles.webstylenature", null)) {
				if (prj.isImplicitPluginProject()) {
					continue;
				}
				String prjName = prj.getName();
				if (Strings.isNullOrEmpty(prjName)) {
					continue;
				}
				set.add(prjName);
			}
			return set;
		}
	};
	
	final static Supplier<Set<String>> MOBILE_STYLE_PROJECTS_SUPPLIER = new Supplier<Set<String>>() {
		@Override
		public Set<String> get() {
			Set<String> set = Sets.newHashSet();
			for (IStyleProject prj : StylesPlugin.getStyleModel()
					.getStyleProjects("com.cyderex.ide.styles.mobilestylenature",
							null)) {
				if (prj.isImplicitPluginProject()) {
					continue;
				}
				String prjName = prj.getName();
				if (Strings.isNullOrEmpty(prjName)) {
					continue;
				}
				set.add(prjName);
			}
			return set;
		}
	};

	/**
	 * prjName must not be null, since it is the receiver of equals. Components come first, in enum
	 * order, and the first unit project whose internal name matches decides the result. Style
	 * natures follow in STYLE_PROJECT_NATURE_IDS order, and only then the plain workspace project.
	 * A name known both as a components project and as a style project is therefore reported as
	 * components.
	 */
	public static ProjectStatus getProjectStatus(String prjName) {
		for (ComponentsProjectType type : ComponentsProjectType.values()) {
			for (IUnitProject prj : UnitsPlugin.getUnitModel(type)
					.getUnitProjects(null)) {
				if (!prjName.equals(prj.getInternalName())) {
					continue;
				}
				// The workspace case is tested before the implicit case, so only a project that is
				// neither gets the "(plug-in)" suffix and plug-in icon.
				if (prj.isWorkspaceProject()) {
					return new ProjectStatusWithNature("",
							ComponentsImages.COMPONENTS_PROJECT.get(),
							AbstractProjectEditorDependenciesPart.Nature.COMPONENTS_PROJECT);
				} else if (prj.isImplicitPluginProject()) {
					return new ProjectStatusWithNature("",
							WebMLImages.DEFAULT_UNITS_PROJECT.get(),
							AbstractProjectEditorDependenciesPart.Nature.COMPONENTS_PROJECT);
				} else {
					return new ProjectStatusWithNature("  (plug-in)",
							ComponentsImages.COMPONENTS_PLUGIN.get(),
							AbstractProjectEditorDependenciesPart.Nature.COMPONENTS_PROJECT);
				}
			}
		}
		for (String styleNatureId : StylesPlugin.STYLE_PROJECT_NATURE_IDS) {
			IStyleProject prj = StylesPlugin.getStyleModel().getStyleProject(prjName,
					styleNatureId, null);
			if (prj == null) {
				continue;
			}
			if (prj.isWorkspaceProject()) {
				return new ProjectStatusWithNature("",
						StylesImages.get(StylesImages.Key.STYLE_PROJECT),
						AbstractProjectEditorDependenciesPart.Nature.STYLE_PROJECT);
			} else if (prj.isImplicitPluginProject()) {
				return new ProjectStatusWithNature("",
						WebMLImages.DEFAULT_STYLE_PROJECT.get(),
						AbstractProjectEditorDependenciesPart.Nature.STYLE_PROJECT);
			} else {
				return new ProjectStatusWithNature("  (plug-in)",
						StylesImages.get(StylesImages.Key.STYLE_PLUGIN),
						AbstractProjectEditorDependenciesPart.Nature.STYLE_PROJECT);
			}
		}
		// Only reached when no component or style model knows the name. A missing project is
		// reported as MISSING, an existing but closed one as CLOSED.
		IProject project = Workspaces.getRoot().getProject(prjName);
		if (project == null || !project.exists()) {
			return ProjectStatus.MISSING;
		}
		if (!project.isOpen()) {
			return ProjectStatus.CLOSED;
		}
		// The business modeling nature is checked before the data service nature, so a project
		// with both is classed as BPM.
		if (ProjectNatures.hasNature(project, "com.cyderex.bpm.businessmodelingnature")) {
			return new ProjectStatusWithNature("",
					AbstractProjectEditorSubPart.EXPLORER_LABEL_PROVIDER.getImage(project),
					AbstractProjectEditorDependenciesPart.Nature.BPM_PROJECT);
		}
		if (ProjectNatures.hasNature(project, "com.cyderex.ide.DataServiceNature")) {
			return new ProjectStatusWithNature("",
					AbstractProjectEditorSubPart.EXPLORER_LABEL_PROVIDER.getImage(project),
					AbstractProjectEditorDependenciesPart.Nature.DATA_SERVICE_PROJECT);
		}
		// Any other open project is classed as OTHER and uses the explorer's icon for it.
		return new ProjectStatusWithNature("",
				AbstractProjectEditorSubPart.EXPLORER_LABEL_PROVIDER.getImage(project),
				AbstractProjectEditorDependenciesPart.Nature.OTHER_PROJECT);
	}
}
