/*
 * Installs one store item into the workspace. It builds pages for choosing a version (only when
 * none was passed in) and a target project, and on finish hands the chosen version and projects to
 * InstallWizards.install. Project-type items (style, mobile style, web, mobile, BPM) get a single
 * target candidate computed lazily from the item's downloaded archive. Templates, components and
 * validation rules instead list workspace projects with the matching nature and offer a link that
 * opens a nested project-creation wizard. When init is called it must come before addPages so the
 * workbench selection seeds the pages, and addPages must run before performFinish, which reads the
 * pages it created.
 */
package com.cyderex.ide.store.ui.wizards;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.base.Supplier;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.cyderex.commons.base.Enums2;
import com.cyderex.commons.base.WordFormat;
import com.cyderex.commons.base.zip.ZipFolderEntry;
import com.cyderex.commons.base.zip.ZipResource;
import com.cyderex.commons.base.zip.ZipResourceEntry;
import com.cyderex.commons.eclipse.core.resources.WorkspacePredicates;
import com.cyderex.commons.eclipse.core.resources.Workspaces;
import com.cyderex.commons.eclipse.ui.graphics.CommonImage;
import com.cyderex.commons.eclipse.ui.operations.IOperationWithProgress;
import com.cyderex.commons.eclipse.ui.operations.OperationResult;
import com.cyderex.commons.eclipse.ui.operations.OperationRunner;
import com.cyderex.commons.eclipse.ui.viewers.BasicLabelProvider;
import com.cyderex.commons.eclipse.ui.wizards.CommonWizard;
import com.cyderex.commons.eclipse.ui.wizards.SelectProjectWizardPage;
import com.cyderex.commons.eclipse.ui.wizards.WizardConfiguration;
import com.cyderex.commons.eclipse.ui.wizards.Wizards;
import com.cyderex.ide.store.core.StoreInstallationAssembly;
import com.cyderex.ide.store.core.model.IItem.ResourceType;
import com.cyderex.ide.store.core.model.IVersion;
import com.cyderex.ide.store.core.model.IfmlNature;
import com.cyderex.ide.store.ui.StoreUI;
import com.cyderex.ide.store.ui.graphics.StoreImage;
import com.cyderex.ide.store.ui.operations.StoreOperations;
import com.cyderex.ide.styles.ui.wizards.AbstractStyleProjectWizard;
import com.cyderex.ide.styles.ui.wizards.MobileStyleProjectWizard;
import com.cyderex.ide.styles.ui.wizards.StyleProjectWizard;
import com.cyderex.ide.units.ComponentsImages;
import com.cyderex.ide.units.ui.wizards.AbstractComponentsProjectWizard;
import com.cyderex.ide.units.ui.wizards.MobileComponentsProjectWizard;
import com.cyderex.ide.units.ui.wizards.UnitsProjectWizard;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import org.eclipse.core.resources.IProject;
import org.eclipse.jface.viewers.ILabelProvider;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.graphics.Image;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchWizard;
import org.eclipse.ui.model.WorkbenchLabelProvider;

public class InstallStoreItemWizard extends CommonWizard implements
		IWorkbenchWizard {

	/**
	 * Created only when no version was passed to the constructor; performFinish and
	 * LazyTargetProjectSupplier read the chosen version from it in that case.
	 */
	private SelectStoreVersionWizardPage selectVersionPage;
	private SelectProjectWizardPage selectProjectPage;
	/**
	 * Stays null unless the type is not a project type and a constructor-given version has
	 * templates; performFinish then passes a null secondary project.
	 */
	private SelectProjectWizardPage selectSecondaryProjectPage;
	/**
	 * Stays null unless init ran; NewStyleProjectCallable passes it on to the nested style wizard.
	 */
	private IWorkbench workbench;
	// Empty until init: the store editor opens the wizard without calling it.
	private IStructuredSelection selection = StructuredSelection.EMPTY;
	private ResourceType resType;
	private IVersion version;
	/**
	 * Set by performFinish from InstallWizards.install, so it is null before finish and after a
	 * failed or cancelled install.
	 */
	private Collection<IProject> installedProjects;

	/**
	 * The window title is "Install " followed by the type name in capitalized words.
	 */
	public InstallStoreItemWizard(ResourceType resType) {
		super(new WizardConfiguration.Builder()
				.defaultPageImageDescriptor(StoreImage.STORE_WIZBAN
						.getDescriptor()).needsProgressMonitor(true)
				.windowTitle(getTitle(resType)).build());
		this.resType = resType;
	}

	/**
	 * Fixes the version up front, so addPages skips the version page; the resource type is taken
	 * from the version's item.
	 */
	public InstallStoreItemWizard(IVersion version) {
		this(version.getItem().getResourceType());
		this.version = version;
	}

	private static String getTitle(ResourceType resType) {
		return String.format("Install %s",
				Enums2.toString(resType, WordFormat.CAPITALIZED_WORDS));
	}

	private static String getSubTitle(ResourceType resType) {
		return Enums2.toString(resType, WordFormat.CAPITALIZED_WORDS);
	}

	private static String getDescription(ResourceType resType) {
		return String.format("Import a %s in the workspace", Enums2.toString(
				resType, WordFormat.UNCAPITALIZED_WORDS));
	}

	/**
	 * We will accept the selection in the workbench to see if we can initialize
	 * from it.
	 * 
	 * @see IWorkbenchWizard#init(IWorkbench, IStructuredSelection)
	 */
	public void init(IWorkbench workbench, IStructuredSelection selection) {
		this.workbench = workbench;
		// Replaces the empty default; addPages hands this selection to the project pages, and for
		// templates and components it swaps in a default project when the selection is empty.
		this.selection = selection;
	}

	/**
	 * Adding the page to the wizard.
	 */
	public void addPages() {
		super.addPages();
		// Pages are added in order: the version page when needed, then the target project page,
		// then the optional templates project page.
		if (version == null) {
			selectVersionPage = new SelectStoreVersionWizardPage(resType);
			addPage(selectVersionPage);
		}
		// Each of the five project types gets one page whose only candidate comes from
		// LazyTargetProjectSupplier; the branches differ only in icon and message.
		if (resType == ResourceType.STYLE_PROJECT) {
			selectProjectPage = new SelectProjectWizardPage.Builder()
					.selection(selection)
					.projectsSupplier(getTargetProjectSupplier())
					.labelProvider(new StyleLabelProvider())
					.title(getSubTitle(resType))
					.description(getDescription(resType))
					.message("The style project will be installed:").build();
			addPage(selectProjectPage);
		} else if (resType == ResourceType.MOBILE_STYLE_PROJECT) {
			selectProjectPage = new SelectProjectWizardPage.Builder()
					.selection(selection)
					.projectsSupplier(getTargetProjectSupplier())
					.labelProvider(new StyleLabelProvider())
					.title(getSubTitle(resType))
					.description(getDescription(resType))
					.message("The Mobile style project will be installed:")
					.build();
			addPage(selectProjectPage);
		} else if (resType == ResourceType.WEB_PROJECT) {
			selectProjectPage = new SelectProjectWizardPage.Builder()
					.selection(selection)
					.projectsSupplier(getTargetProjectSupplier())
					.labelProvider(new WebLabelProvider())
					.title(getSubTitle(resType))
					.description(getDescription(resType))
					.message("The Web project will be installed:").build();
			addPage(selectProjectPage);
		} else if (resType == ResourceType.MOBILE_PROJECT) {
			selectProjectPage = new SelectProjectWizardPage.Builder()
					.selection(selection)
					.projectsSupplier(getTargetProjectSupplier())
					.labelProvider(new MobileLabelProvider())
					.title(getSubTitle(resType))
					.description(getDescription(resType))
					.message("The Mobile project will be installed:").build();
			addPage(selectProjectPage);
		} else if (resType == ResourceType.BPM_PROJECT) {
			selectProjectPage = new SelectProjectWizardPage.Builder()
					.selection(selection)
					.projectsSupplier(getTargetProjectSupplier())
					.labelProvider(new BPMLabelProvider())
					.title(getSubTitle(resType))
					.description(getDescription(resType))
					.message("The BPMN project will be installed:").build();
			addPage(selectProjectPage);
		} else {

			// With nothing selected, preselect the store's templates or components project name
			// for the item's nature.
			if (selection.isEmpty()) {
				switch (resType) {
				case TEMPLATE:
				case MOBILE_TEMPLATE:
					selection = new StructuredSelection(Workspaces.getRoot()
							.getProject(
									resType.getIfmlNature()
											.getStoreTemplatesProjectName()));
					break;
				case COMPONENT:
				case MOBILE_COMPONENT:
				case VALIDATION_RULE:
				case MOBILE_VALIDATION_RULE:
					selection = new StructuredSelection(Workspaces.getRoot()
							.getProject(
									resType.getIfmlNature()
											.getStoreComponentsProjectName()));
					break;
				// Validation rules and components fall in the branch above; any other type keeps
				// the empty selection.
				default:
					break;
				}
			}

			// Candidates are workspace projects with the nature that matches the type, and the
			// creation link opens a nested wizard for a new one.
			selectProjectPage = new SelectProjectWizardPage.Builder()
					.selection(selection)
					.projectsSupplier(getProjectsSupplier())
					.title(getSubTitle(resType))
					.description(getDescription(resType))
					.message("Select the target project:")
					.creationLink(getNewProjectCallable(), getNewProjectImage(),
							getNewProjectText()).build();
			addPage(selectProjectPage);

			// Only a version passed to the constructor is checked here, because addPages runs
			// before the user picks one. The second page targets the templates project of the
			// template resource type derived from the item's nature.
			if (version != null && version.hasTemplates()) {
				ResourceType templateResourceType = version.getItem()
						.getResourceType().getIfmlNature()
						.getTemplateResourceType();
				selectSecondaryProjectPage = new SelectProjectWizardPage.Builder()
						.selection(
								new StructuredSelection(Workspaces.getRoot()
										.getProject(
												templateResourceType
														.getIfmlNature()
														.getStoreTemplatesProjectName())))
						.projectsSupplier(getProjectsSupplier(templateResourceType))
						.title(getSubTitle(resType))
						.description(getDescription(resType))
						.message("Select the target project for style templates:")
						.creationLink(
								getNewProjectCallable(templateResourceType),
								getNewProjectImage(templateResourceType),
								getNewProjectText(templateResourceType))
						.build();
				addPage(selectSecondaryProjectPage);
			}
		}
	}

	/**
	 * Each call creates a new supplier with its own cache, so each page keeps its own computed
	 * target.
	 */
	private Supplier<List<IProject>> getTargetProjectSupplier() {
		return new LazyTargetProjectSupplier();
	}

	private Supplier<List<IProject>> getProjectsSupplier() {
		return getProjectsSupplier(resType);
	}

	/**
	 * Templates map to a style-nature filter, components and validation rules to a
	 * components-nature filter, and every other type to null.
	 */
	private static Supplier<List<IProject>> getProjectsSupplier(
			ResourceType resType) {
		switch (resType) {
		case TEMPLATE:
		case MOBILE_TEMPLATE:
			return new StyleProjectsSupplier(resType.getIfmlNature());
		case COMPONENT:
		case MOBILE_COMPONENT:
		case VALIDATION_RULE:
		case MOBILE_VALIDATION_RULE:
			return new ComponentsProjectsSupplier(resType.getIfmlNature());
		default:
			return null;
		}
	}

	private Callable<IProject> getNewProjectCallable() {
		return getNewProjectCallable(resType);
	}
	
	/**
	 * Same type mapping as getProjectsSupplier, yielding the callable that opens the matching
	 * creation wizard.
	 */
	private Callable<IProject> getNewProjectCallable(ResourceType resType) {
		switch (resType) {
		case TEMPLATE:
		case MOBILE_TEMPLATE:
			return new NewStyleProjectCallable(resType.getIfmlNature());
		case COMPONENT:
		case MOBILE_COMPONENT:
		case VALIDATION_RULE:
		case MOBILE_VALIDATION_RULE:
			return new NewComponentsProjectCallable(resType.getIfmlNature());
		default:
			return null;
		}
	}

	private Image getNewProjectImage() {
		return getNewProjectImage(resType);
	}
	
	/**
	 * Templates get the store style project icon with the "new" overlay; components and validation
	 * rules get the units wizard icon.
	 */
	private static Image getNewProjectImage(ResourceType resType) {
		switch (resType) {
		case TEMPLATE:
		case MOBILE_TEMPLATE:
			return StoreImage.STYLE_PROJECT.get(null, CommonImage.NEW_OVR,
					null, null);
		case COMPONENT:
		case MOBILE_COMPONENT:
		case VALIDATION_RULE:
		case MOBILE_VALIDATION_RULE:
			return ComponentsImages.NEW_UNITS_WIZARD.get();
		default:
			return null;
		}
	}

	private String getNewProjectText() {
		return getNewProjectText(resType);
	}
	
	private static String getNewProjectText(ResourceType resType) {
		switch (resType) {
		case TEMPLATE:
		case MOBILE_TEMPLATE:
			return "Create new style project";
		case COMPONENT:
		case MOBILE_COMPONENT:
		case VALIDATION_RULE:
		case MOBILE_VALIDATION_RULE:
			return "Create new components project";
		default:
			return null;
		}
	}

	/**
	 * This method is called when 'Finish' button is pressed in the wizard.
	 */
	public boolean performFinish() {
		// The constructor version wins; otherwise the version page's current choice is used.
		IVersion installVersion = version != null ? version : selectVersionPage
				.getVersion();
		IProject project = selectProjectPage.getProject();
		IProject secondaryProject = selectSecondaryProjectPage != null ? selectSecondaryProjectPage.getProject() : null;

		// This preference decides whether sample projects are installed along with the item; a key
		// that was never set reads as false.
		boolean sampleInstallationEnabled = StoreUI.getDefault()
				.getPreferenceStore()
				.getBoolean("INSTALL_SAMPLE_PROJECTS_ALONG_WITH_ITEMS");

		StoreInstallationAssembly assembly = StoreInstallationAssembly.createForInstall(installVersion, project, secondaryProject, sampleInstallationEnabled);

		// Both null (failure or cancel) and an empty result make performFinish return false, which
		// keeps the wizard open.
		installedProjects = InstallWizards.install(assembly, this);
		if (installedProjects == null || installedProjects.isEmpty()) {
			return false;
		}
		return true;
	}

	/**
	 * Null until a successful finish; afterwards a read-only view of the installed projects.
	 */
	public Collection<IProject> getInstalledProjects() {
		if (installedProjects == null) {
			return null;
		}
		return Collections.unmodifiableCollection(installedProjects);
	}

	/**
	 * Returns the name only when no workspace project already has it, so a taken name is never
	 * suggested. For example, if a project with that name exists, the nested wizard gets null.
	 */
	private static final String getInitialProjectName(String name) {
		if (!Workspaces.getProjects(WorkspacePredicates.hasName(name))
				.iterator().hasNext()) {
			return name;
		}
		return null;
	}

	/**
	 * Opens a web or mobile style project wizard, prefilled with the store templates project name
	 * when it is free, and returns the project it reports as created. Any other nature throws a
	 * RuntimeException.
	 */
	private final class NewStyleProjectCallable implements Callable<IProject> {

		private final IfmlNature ifmlNature;

		public NewStyleProjectCallable(IfmlNature ifmlNature) {
			this.ifmlNature = Preconditions.checkNotNull(ifmlNature);
		}

		@Override
		public IProject call() {
			String initialProjectName = getInitialProjectName(ifmlNature
					.getStoreTemplatesProjectName());
			AbstractStyleProjectWizard wizard = null;
			if (IfmlNature.WEB == ifmlNature) {
				wizard = new StyleProjectWizard(initialProjectName);
			} else if (IfmlNature.MOBILE == ifmlNature) {
				wizard = new MobileStyleProjectWizard(initialProjectName);
			} else {
				throw new RuntimeException("Unsupported ifml nature "
						+ ifmlNature);
			}
			// Passes the workbench stored by init, which is null if init was never called.
			wizard.init(workbench, StructuredSelection.EMPTY);
			Wizards.openDialog(getShell(), wizard);
			return wizard.getNewProject();
		}

	}

	/**
	 * Same flow as NewStyleProjectCallable but for components projects, prefilled with the store
	 * components project name; this nested wizard is opened without an init call.
	 */
	private final class NewComponentsProjectCallable implements
			Callable<IProject> {

		private final IfmlNature ifmlNature;

		public NewComponentsProjectCallable(IfmlNature ifmlNature) {
			this.ifmlNature = Preconditions.checkNotNull(ifmlNature);
		}

		@Override
		public IProject call() {
			String initialProjectName = getInitialProjectName(ifmlNature
					.getStoreComponentsProjectName());
			AbstractComponentsProjectWizard wizard = null;
			if (IfmlNature.WEB == ifmlNature) {
				wizard = new UnitsProjectWizard(initialProjectName);
			} else if (IfmlNature.MOBILE == ifmlNature) {
				wizard = new MobileComponentsProjectWizard(initialProjectName);
			} else {
				throw new RuntimeException("Unsupported ifml nature "
						+ ifmlNature);
			}
			Wizards.openDialog(getShell(), wizard);
			return wizard.getNewProject();
		}

	}

	/**
	 * Uses the workbench label text but always shows the mobile project icon, whatever the
	 * element.
	 */
	private static final class MobileLabelProvider extends BasicLabelProvider {

		private final ILabelProvider delegate = new WorkbenchLabelProvider();

		@Override
		public String getText(Object element) {
			return delegate.getText(element);
		}

		@Override
		public Image getImage(Object element) {
			return StoreImage.MOBILE_PROJECT.get();
		}
	}

	private static final class WebLabelProvider extends BasicLabelProvider {

		private final ILabelProvider delegate = new WorkbenchLabelProvider();

		@Override
		public String getText(Object element) {
			return delegate.getText(element);
		}

		@Override
		public Image getImage(Object element) {
			return StoreImage.WEB_PROJECT.get();
		}
	}
	
	private static final class BPMLabelProvider extends BasicLabelProvider {

		private final ILabelProvider delegate = new WorkbenchLabelProvider();

		@Override
		public String getText(Object element) {
			return delegate.getText(element);
		}

		@Override
		public Image getImage(Object element) {
			return StoreImage.BPM_PROJECT.get();
		}
	}

	/**
	 * Uses the workbench label text with a fixed style project icon; the web and BPM providers
	 * above follow the same pattern with their own icons.
	 */
	private static final class StyleLabelProvider extends BasicLabelProvider {

		private ILabelProvider delegate = new WorkbenchLabelProvider();

		@Override
		public String getText(Object element) {
			return delegate.getText(element);
		}

		@Override
		public Image getImage(Object element) {
			return StoreImage.STYLE_PROJECT.get();
		}

	}

	/**
	 * Recomputed on every get: it scans all workspace projects, keeps those with the nature's
	 * style project nature id and returns a new mutable list.
	 */
	private static final class StyleProjectsSupplier implements
			Supplier<List<IProject>> {

		private final IfmlNature ifmlNature;

		public StyleProjectsSupplier(IfmlNature ifmlNature) {
			this.ifmlNature = Preconditions.checkNotNull(ifmlNature);
		}

		@Override
		public List<IProject> get() {
			return Lists.newArrayList(Iterables.filter(
					Arrays.asList(Workspaces.getRoot().getProjects()),
					WorkspacePredicates.hasNature(ifmlNature
							.getStyleProjectNatureId())));
		}

	}

	/**
	 * Like StyleProjectsSupplier, but filters on the nature's components project nature id.
	 */
	private static final class ComponentsProjectsSupplier implements
			Supplier<List<IProject>> {

		private final IfmlNature ifmlNature;

		public ComponentsProjectsSupplier(IfmlNature ifmlNature) {
			this.ifmlNature = Preconditions.checkNotNull(ifmlNature);
		}

		@Override
		public List<IProject> get() {
			return Lists.newArrayList(Iterables.filter(
					Arrays.asList(Workspaces.getRoot().getProjects()),
					WorkspacePredicates.hasNature(ifmlNature
							.getComponentsProjectNatureId())));
		}

	}

	/**
	 * Computes the single target project of a project-type item on the first get and returns the
	 * cached list afterwards.
	 */
	private final class LazyTargetProjectSupplier implements
			Supplier<List<IProject>> {

		private List<IProject> projects;

		@Override
		public List<IProject> get() {
			if (projects == null) {
				// Reads the version when get() is called, not when the supplier is created.
				IVersion currentVersion = version != null ? version
						: selectVersionPage.getVersion();
				// Downloads the item's binary while the wizard container shows progress.
				IOperationWithProgress<ZipResource> op = StoreOperations
						.newRetrieveBinaryDataOperation(currentVersion);
				OperationResult<ZipResource> result = OperationRunner
						.runWithContext(op, getContainer());
				if (result.isOk()) {
					ZipResource binary = op.get();
					List<ZipResourceEntry> topEntries = binary.getChildren();
					// The first top-level folder entry names the target project, and top-level
					// files are skipped. For example, an archive whose first folder is "Shop"
					// yields the project "Shop".
					for (ZipResourceEntry topEntry : topEntries) {
						if (topEntry instanceof ZipFolderEntry) {
							projects = ImmutableList.of(Workspaces.getRoot()
									.getProject(topEntry.getName()));
							return projects;
						}
					}
				} 
				// This is the fallback when the download fails or the archive has no top-level
				// folder: it uses the item's temp name, or the item's name when the temp name is
				// null or empty.
				String projectName = currentVersion.getItem().getTempName();
				if(Strings.isNullOrEmpty(projectName)) {
					projectName = currentVersion.getItem().getName();
				}
				projects = ImmutableList.of(Workspaces.getRoot()
						.getProject(projectName));
			}
			return projects;
		}

	}

}
