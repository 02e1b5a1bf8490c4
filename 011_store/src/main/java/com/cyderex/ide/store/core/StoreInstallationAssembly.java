/*
 * Installs or updates a store item version in Eclipse workspace projects by unpacking its zip
 * binaries. A factory method picks the target projects, and loadBinaries then fetches the main,
 * templates, sample and style archives; getPreInstallationData and install both require that
 * loadBinaries has run first. getPreInstallationData runs the same copy plan in simulation to find
 * the files that would be written and any case-only name clashes, and it stores a file adapter
 * that later copies reuse. install creates missing projects and copies each archive through a
 * WorkspaceCopier, merging Layout.xml, .classpath and manifest files through content decorators.
 * It then rewrites project placeholders in the sample or IFML project model.
 */
package com.cyderex.ide.store.core;

import com.google.common.base.Function;
import com.google.common.base.Functions;
import com.google.common.base.Joiner;
import com.google.common.base.Preconditions;
import com.google.common.base.Predicate;
import com.google.common.base.Strings;
import com.google.common.base.Throwables;
import com.google.common.collect.HashMultimap;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Multimap;
import com.google.common.collect.Sets;
import com.google.common.io.ByteSource;
import com.google.common.io.CharSink;
import com.google.common.io.CharSource;
import com.google.common.io.Closer;
import com.google.common.io.Files;
import com.cyderex.commons.base.Objects2;
import com.cyderex.commons.base.io.Closeables2;
import com.cyderex.commons.base.zip.ZipContainerEntry;
import com.cyderex.commons.base.zip.ZipResource;
import com.cyderex.commons.dom4j.Documents;
import com.cyderex.commons.dom4j.Elements;
import com.cyderex.commons.dom4j.FastDocumentFactory;
import com.cyderex.commons.eclipse.core.resources.ProjectNatures;
import com.cyderex.commons.eclipse.core.resources.WorkspaceCopier;
import com.cyderex.commons.eclipse.core.resources.WorkspaceCopier.ContentDecorator;
import com.cyderex.commons.eclipse.core.resources.WorkspaceCopier.Listener;
import com.cyderex.commons.eclipse.core.resources.WorkspacePredicates;
import com.cyderex.commons.eclipse.core.resources.Workspaces;
import com.cyderex.commons.eclipse.core.runtime.ProgressMonitors;
import com.cyderex.ide.store.core.model.IItem;
import com.cyderex.ide.store.core.model.IItem.ResourceType;
import com.cyderex.ide.store.core.model.IVersion;
import com.cyderex.ide.store.core.model.IfmlNature;
import com.cyderex.ide.styles.ResourceVersionComparator;
import com.cyderex.ide.styles.ui.wizards.StyleProjectCreatorHelper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.Writer;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.jar.Attributes;
import java.util.jar.Manifest;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.apache.commons.codec.Charsets;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.io.OutputFormat;
import org.dom4j.io.XMLWriter;
import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectDescription;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IWorkspace;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.SubProgressMonitor;

public final class StoreInstallationAssembly {

	/**
	 * Matches projects that carry the business-modeling nature; the update filter uses it for BPM
	 * items.
	 */
	private static final Predicate<IProject> BPM_PROJECT_PREDICATE = WorkspacePredicates
			.hasNature("com.cyderex.bpm.businessmodelingnature");

	/**
	 * Builds an INSTALL assembly. The given project, if any, becomes the first main project. For
	 * template items the store standard templates project of the item's IFML nature is added as a
	 * second main project, unless the given project already has that name. A null project leaves
	 * the main list empty, and loadBinaries later replaces that list for project-type items. The
	 * optional secondary project becomes the only secondary target.
	 */
	public static StoreInstallationAssembly createForInstall(IVersion version,
			IProject project, @Nullable IProject secondaryProject,
			boolean sampleInstallationEnabled) {

		List<IProject> projects = Lists.newArrayList();
		if (project != null) {
			projects.add(project);
			ResourceType resType = version.getItem().getResourceType();
			if (ResourceType.TEMPLATE == resType
					|| ResourceType.MOBILE_TEMPLATE == resType) {
				// We add store standard templates
				IProject storeTemplatesProject = Workspaces
						.getRoot()
						.getProject(
								resType.getIfmlNature()
										.getStoreTemplatesProjectName());
				// Comparing by name keeps one project from being listed twice, which would make
				// install copy the archive into it twice.
				if (!project.getName().equals(
						storeTemplatesProject.getName())) {
					projects.add(storeTemplatesProject);
				}
			}
		}

		List<IProject> secondaryProjects = Lists.newArrayList();
		if (secondaryProject != null) {
			secondaryProjects.add(secondaryProject);
		}

		return new StoreInstallationAssembly(version, projects,
				secondaryProjects, sampleInstallationEnabled, Mode.INSTALL);
	}

	/**
	 * Builds an UPDATE assembly by keeping only those given projects whose nature matches the item
	 * type. For example, a WEB_PROJECT item keeps only the matching web projects. A COMPONENT item
	 * keeps projects with its nature's components nature as main targets and projects with its
	 * style nature as secondary targets. Item types not listed in the switch leave both lists
	 * empty.
	 */
	public static StoreInstallationAssembly createForUpdate(IVersion version,
			Set<IProject> projectsToUpdate, boolean sampleInstallationEnabled) {

		List<IProject> projects = Lists.newArrayList();
		List<IProject> secondaryProjects = Lists.newArrayList();
		ResourceType resType = version.getItem().getResourceType();
		switch (resType) {
			case WEB_PROJECT:
				Iterables.addAll(projects,
						Iterables.filter(projectsToUpdate,
								WorkspacePredicates
										.hasNature("com.cyderex.ide.wrprojectnature")));
				break;

			case MOBILE_PROJECT:
				Iterables.addAll(projects,
						Iterables.filter(projectsToUpdate,
								WorkspacePredicates
										.hasNature("com.cyderex.ide.MobileNature")));
				break;

			case BPM_PROJECT:
				Iterables.addAll(projects,
						Iterables.filter(projectsToUpdate, BPM_PROJECT_PREDICATE));
				break;

			case STYLE_PROJECT:
			case MOBILE_STYLE_PROJECT:
			case TEMPLATE:
			case MOBILE_TEMPLATE:
				Iterables.addAll(
						projects,
						Iterables.filter(projectsToUpdate,
								WorkspacePredicates.hasNature(resType
										.getIfmlNature()
										.getStyleProjectNatureId())));
				break;

			case COMPONENT:
			case MOBILE_COMPONENT:
			case VALIDATION_RULE:
			case MOBILE_VALIDATION_RULE:
				Iterables.addAll(
						projects,
						Iterables.filter(projectsToUpdate,
								WorkspacePredicates.hasNature(resType
										.getIfmlNature()
										.getComponentsProjectNatureId())));
				// Component and validation-rule items also reach the style projects, which get the
				// templates archive as secondary targets.
				Iterables.addAll(
						secondaryProjects,
						Iterables.filter(projectsToUpdate,
								WorkspacePredicates.hasNature(resType
										.getIfmlNature()
										.getStyleProjectNatureId())));
				break;
		}

		return new StoreInstallationAssembly(version, projects,
				secondaryProjects, sampleInstallationEnabled, Mode.UPDATE);
	}

	/**
	 * Wraps a possibly null project in an immutable list; null yields an empty list rather than a
	 * list holding null.
	 */
	private static List<IProject> toList(IProject project) {
		if (project != null) {
			return ImmutableList.of(project);
		}

		return ImmutableList.of();
	}

	/**
	 * In INSTALL mode install may create missing projects and loadBinaries may derive the main
	 * project from the binary; in UPDATE mode the code only writes into the given projects.
	 */
	private final Mode mode;

	// Install

	private final IVersion version;

	/**
	 * Main target projects. This field is not final because loadBinaries replaces it with the
	 * project named in the binary, for project-type items in INSTALL mode.
	 */
	private List<IProject> projects;

	/**
	 * Projects that receive the templates archive; the list may be empty. Several methods compare
	 * its first entry with the store templates project name.
	 */
	private final List<IProject> secondaryProjects;

	private final boolean sampleInstallationEnabled;

	// Binary

	private ZipResource binary;

	/**
	 * The templates, sample project and style project archives. Each stays null when the version
	 * has none, and the copier for each is built only when the version reports having it.
	 */
	private ZipResource templatesBinary;

	private ZipResource sampleProjectBinary;

	private ZipResource styleProjectBinary;

	/**
	 * Set once loadBinaries finishes. getPreInstallationData and install refuse to run before
	 * then, and any later loadBinaries call does nothing.
	 */
	private boolean loaded;

	/**
	 * Maps each file a copier is about to write to the file it should write instead. It starts as
	 * identity and getPreInstallationData replaces it. Copiers read it when they are built, so
	 * only copiers created afterwards use the new mapping.
	 */
	private Function<IFile, IFile> fileAdapter = Functions.identity();

	private StoreInstallationAssembly(IVersion version,
			List<IProject> projects,
			@Nullable List<IProject> secondaryProjects,
			boolean sampleInstallationEnabled, Mode mode) {
		this.version = version;
		this.projects = projects;
		this.secondaryProjects = secondaryProjects;
		this.sampleInstallationEnabled = sampleInstallationEnabled;
		this.mode = mode;
	}

	public IVersion getVersion() {
		return version;
	}

	/**
	 * Fetches the archives from StoreCore once. The main binary is read first because, for
	 * project-type items being installed, the target project name is the unique path found inside
	 * it.
	 */
	public void loadBinaries() throws StoreException {
		if (!loaded) {
			binary = StoreCore.getDefault().getBinary(version)
					.getZipResource();
			ResourceType resType = version.getItem().getResourceType();
			if (mode == Mode.INSTALL) {
				if (resType == ResourceType.STYLE_PROJECT
						|| resType == ResourceType.MOBILE_STYLE_PROJECT
						|| resType == ResourceType.WEB_PROJECT
						|| resType == ResourceType.MOBILE_PROJECT
						|| resType == ResourceType.BPM_PROJECT) {
					String projectName = StoreBinaryPaths.findUniquePath(
							binary, version.getItem().getResourceType());
					projects = toList(Workspaces.getRoot().getProject(
							projectName));
				}
				// In INSTALL mode this check and the next one together load the templates archive
				// whenever the version has templates. This one covers a non-empty secondary list
				// and the next one covers an empty list.
				if (version.hasTemplates() && !secondaryProjects.isEmpty()) {
					templatesBinary = StoreCore.getDefault()
							.getTemplatesBinary(version).getZipResource();
				}
				if (templatesBinary == null
						&& version.hasTemplates()
						&& (secondaryProjects.isEmpty() || secondaryProjects
								.get(0)
								.getName()
								.equals(resType.getIfmlNature()
										.getStoreTemplatesProjectName()))) {
					templatesBinary = StoreCore.getDefault()
							.getTemplatesBinary(version).getZipResource();
				}
			} else {
				if (version.hasTemplates()) {
					templatesBinary = StoreCore.getDefault()
							.getTemplatesBinary(version).getZipResource();
				}
			}
			// Sample and style archives are loaded in both modes, whether or not sample
			// installation is enabled.
			if (version.hasSampleProject()) {
				sampleProjectBinary = StoreCore.getDefault()
						.getSampleProjectBinary(version).getZipResource();
			}
			if (version.hasStyleProject()) {
				styleProjectBinary = StoreCore.getDefault()
						.getStyleProjectBinary(version).getZipResource();
			}
			loaded = true;
		}
	}

	/**
	 * Requires loadBinaries first. On a case-insensitive workspace, a first simulated copy records
	 * each file that does not exist yet but has a case variant, together with that variant and any
	 * case-variant parent folders. The file pairs become the new file adapter. A second simulation
	 * then collects every file the copy would write. Example: writing new file web/Page.xml where
	 * WEB/page.xml exists maps the file to page.xml and the folder web to WEB, and both variants
	 * are reported.
	 */
	public PreInstallationData getPreInstallationData() throws StoreException {
		// Check to be sure that binaries have been loaded
		checkLoadedBinaries();

		// Check for case variant files
		final Map<IResource, IResource> caseVariantResourceMappings = new HashMap<>();
		if (!Workspaces.isCaseSensitive()) {
			Listener caseListener = new Listener() {
				@SuppressWarnings("restriction")
				@Override
				public void aboutToWrite(IFile targetFile) {
					// An existing target is an exact match and needs no mapping.
					if (!targetFile.exists()) {
						try {
							IFile caseVariantFile = Objects2.as(
									Workspaces.findCaseVariant(targetFile,
											false), IFile.class);
							if (caseVariantFile != null) {
								caseVariantResourceMappings.put(targetFile,
										caseVariantFile);
								IContainer parent = targetFile.getParent();
								// The walk climbs through folders only, so it stops at the
								// project. Each folder with a case variant is mapped as well, for
								// the report.
								while (parent instanceof IFolder) {
									IFolder caseVariantFolder = Objects2
											.as(Workspaces.findCaseVariant(
													parent, false),
													IFolder.class);
									if (caseVariantFolder != null) {
										caseVariantResourceMappings.put(parent,
												caseVariantFolder);
									}
									parent = parent.getParent();
								}
							}
						} catch (CoreException ce) {

						}
					}
				}

				@Override
				public void finished() {
				}
			};
			simulateCopy(caseListener);
		}

		// Manage replaced files
		Map<IFile, IFile> caseVariantFiles = Maps.newHashMap();
		// Only file-to-file pairs feed the adapter; folder pairs are kept only for the
		// case-variant report below.
		for (Map.Entry<IResource, IResource> res : caseVariantResourceMappings
				.entrySet()) {
			if (res.getKey() instanceof IFile && res.getValue() instanceof IFile) {
				caseVariantFiles.put((IFile) res.getKey(),
						(IFile) res.getValue());
			}
		}
		// Under this adapter, files without a case variant map to null; the identity default no
		// longer applies after this call.
		fileAdapter = Functions.forMap(caseVariantFiles, null);

		final Set<IFile> filesToReplace = Sets.newHashSet();
		Listener replaceListener = new Listener() {
			@Override
			public void aboutToWrite(IFile targetFile) {
				filesToReplace.add(targetFile);
			}

			@Override
			public void finished() {
			}
		};
		// This runs after the adapter is set because simulateCopy builds fresh copiers, which pick
		// up the current fileAdapter.
		simulateCopy(replaceListener);

		// Manage case sensitive resources
		Set<IResource> caseVariantResources = Sets.newHashSet();
		for (Map.Entry<IResource, IResource> res : caseVariantResourceMappings
				.entrySet()) {
			// A mapping whose two names are equal is not a case clash, so it is left out of the
			// report.
			if (!res.getKey().getName().equals(res.getValue().getName())) {
				caseVariantResources.add(res.getValue());
			}
		}

		return new PreInstallationData(filesToReplace, caseVariantResources);
	}

	/**
	 * Replays the install copy plan in simulation, in the same order install uses. The order is
	 * main projects, secondary projects, the store templates project, the sample project when
	 * present and enabled, then the style project. Sample and style project names come from the
	 * unique paths inside their archives. When a copier factory returns null, its step does
	 * nothing.
	 */
	private void simulateCopy(Listener listener) throws StoreException {
		// The main project(s)
		for (IProject project : projects) {
			simulateCopy(newMainWorkspaceCopier(), project, listener);
		}
		// The template(s)
		for (IProject project : secondaryProjects) {
			simulateCopy(newStyleTemplatesWorkspaceCopier(), project, listener);
		}
		// The store standard templates
		IfmlNature ifmlNature = version.getItem().getResourceType()
				.getIfmlNature();
		IProject storeTemplatesProject = Workspaces
				.getRoot()
				.getProject(ifmlNature.getStoreTemplatesProjectName());
		simulateCopy(newStoreTemplatesWorkspaceCopier(storeTemplatesProject),
				storeTemplatesProject, listener);
		// The sample project
		if (sampleProjectBinary != null && sampleInstallationEnabled) {
			ResourceType sampleResType = version.getItem().getResourceType()
					.getIfmlNature().getSampleProjectResourceType();
			String sampleUniquePath = StoreBinaryPaths.findUniquePath(
					sampleProjectBinary, sampleResType);
			IProject sampleProject = Workspaces.getRoot().getProject(
					sampleUniquePath);
			simulateCopy(newSampleWorkspaceCopier(sampleResType),
					sampleProject, listener);
		}
		// The style project
		if (styleProjectBinary != null) {
			ResourceType styleResType = version.getItem().getResourceType()
					.getIfmlNature().getStyleProjectResourceType();
			String styleUniquePath = StoreBinaryPaths.findUniquePath(
					styleProjectBinary, styleResType);
			IProject styleProject = Workspaces.getRoot().getProject(
					styleUniquePath);
			simulateCopy(newStyleWorkspaceCopier(styleResType), styleProject,
					listener);
		}
	}

	/**
	 * Returns a copy of the set without any .classpath file at a project root; the given set is
	 * not changed. Example: {P/.classpath, P/src/.classpath, P/a.txt} becomes {P/src/.classpath,
	 * P/a.txt}.
	 */
	public static Set<IFile> getPublicTargetFiles(Set<IFile> targetFiles) {
		Set<IFile> result = Sets.newHashSet(targetFiles);
		for (Iterator<? extends IResource> i = result.iterator(); i.hasNext();) {
			IResource res = i.next();
			if (res instanceof IFile && res.getParent() instanceof IProject
					&& res.getName().equals(".classpath")) {
				i.remove();
			}
		}
		return result;
	}

	/**
	 * Requires loadBinaries first. In INSTALL mode it creates the main project when missing, then
	 * copies all archives in the same order as simulateCopy. Afterwards it fixes project
	 * references. The sample project model gets the main and secondary project names, and for web
	 * and mobile items the main project model gets the style project name.
	 */
	public void install() throws StoreException {
		checkLoadedBinaries();

		ResourceType resType = version.getItem().getResourceType();

		IfmlNature ifmlNature = resType.getIfmlNature();

		// Set only for web and mobile projects and null for every other type, so the style-project
		// dependency update at the end runs only for those two.
		IProject ifmlProject = null;
		switch (resType) {
			case WEB_PROJECT:
				ifmlProject = projects.get(0);
				// In UPDATE mode no project is created here; the copy goes into the projects the
				// factory selected.
				if (mode == Mode.INSTALL && !projects.get(0).exists()) {
					createIfmlProject(projects.get(0),
							"com.cyderex.ide.wrprojectnature");
				}
				break;

			case MOBILE_PROJECT:
				ifmlProject = projects.get(0);
				if (mode == Mode.INSTALL && !projects.get(0).exists()) {
					createIfmlProject(projects.get(0),
							"com.cyderex.ide.MobileNature");
				}
				break;

			case BPM_PROJECT:
				if (mode == Mode.INSTALL && !projects.get(0).exists()) {
					createBPMProject(projects.get(0));
				}
				break;

			case STYLE_PROJECT:
			case MOBILE_STYLE_PROJECT:
				if (mode == Mode.INSTALL && !projects.get(0).exists()) {
					createStyleProject(projects.get(0),
							ifmlNature.getStyleProjectNatureId());
				}
				break;

			case TEMPLATE:
			case MOBILE_TEMPLATE:
			case COMPONENT:
			case MOBILE_COMPONENT:
			case VALIDATION_RULE:
			case MOBILE_VALIDATION_RULE:
			case UNKNOWN:
				break;
			default:
				// Any resource type not listed above fails here instead of being skipped silently.
				throw new RuntimeException("Missing case " + resType);
		}

		// Copy binary in target project(s)
		for (IProject project : projects) {
			copyFiles(newMainWorkspaceCopier(), project);
		}
		// The template(s)
		for (IProject project : secondaryProjects) {
			copyFiles(newStyleTemplatesWorkspaceCopier(), project);
		}

		// Create the store standard templates project if missing
		IProject storeTemplatesProject = Workspaces
				.getRoot()
				.getProject(ifmlNature.getStoreTemplatesProjectName());

		WorkspaceCopier storeTemplatesCopier = newStoreTemplatesWorkspaceCopier(storeTemplatesProject);
		// A null copier means either the version has no templates or the first secondary project
		// is the store templates project, which the loop above already filled. In that case the
		// store templates project is neither created nor copied.
		if (storeTemplatesCopier != null) {
			if (!storeTemplatesProject.exists()) {
				String styleProjectNature = ifmlNature
						.getStyleProjectNatureId();
				// Creating the store templates project needs a style nature id; a nature without
				// one stops here with IllegalStateException.
				Preconditions.checkState(!Strings.isNullOrEmpty(styleProjectNature));
				createStyleProject(storeTemplatesProject, styleProjectNature);
			}
			// Copy binary in target project
			copyFiles(storeTemplatesCopier, storeTemplatesProject);
		}

		// Prepare target project in order of contains a referenced sample project
		if (sampleProjectBinary != null && sampleInstallationEnabled) {
			ResourceType sampleResType = ifmlNature
					.getSampleProjectResourceType();
			String sampleUniquePath = StoreBinaryPaths.findUniquePath(
					sampleProjectBinary, sampleResType);
			IProject sampleProject = Workspaces.getRoot().getProject(
					sampleUniquePath);
			// The sample project is created with a default description if it is missing and opened
			// if it is closed, so the copy has an open target.
			ensureAvailable(sampleProject);
			// Copy binary in target project
			copyFiles(newSampleWorkspaceCopier(sampleResType), sampleProject);
			// Fix sample project dependencies
			SampleProjectHelper.updateProjectDependencies(sampleProject,
					resType, projects, secondaryProjects);
		}

		// Prepare target project in order of contains a referenced style project
		if (styleProjectBinary != null) {
			ResourceType styleResType = ifmlNature
					.getStyleProjectResourceType();
			String styleUniquePath = StoreBinaryPaths.findUniquePath(
					styleProjectBinary, styleResType);
			IProject styleProject = Workspaces.getRoot().getProject(
					styleUniquePath);
			ensureAvailable(styleProject);
			// Copy binary in target project
			copyFiles(newStyleWorkspaceCopier(styleResType), styleProject);
			// Fix project dependencies
			if (ifmlProject != null) {
				// Rewrites the style project placeholder in the IFML project's Model.wr with the
				// name of the style project just installed.
				SampleProjectHelper.updateProjectDependencies(ifmlProject,
						resType, projects, ImmutableList.of(styleProject));
			}
		}

	}

	/**
	 * Creates and opens a project with the given single nature at the default workspace location,
	 * which a null location URI selects. CoreException is wrapped in StoreException.
	 */
	private static void createIfmlProject(IProject project, String natureId)
			throws StoreException {
		IWorkspace workspace = ResourcesPlugin.getWorkspace();
		IProjectDescription description = workspace
				.newProjectDescription(project.getName());
		description.setLocationURI(null);
		description.setNatureIds(new String[] {natureId});
		try {
			project.create(description,
					new SubProgressMonitor(ProgressMonitors.emptyMonitor(), 10));
			project.open(IResource.BACKGROUND_REFRESH,
					ProgressMonitors.emptyMonitor());
		} catch (CoreException ce) {
			throw new StoreException(ce);
		}
	}

	/**
	 * Same steps as createIfmlProject, with the business-modeling nature fixed.
	 */
	private static void createBPMProject(IProject project)
			throws StoreException {
		IWorkspace workspace = ResourcesPlugin.getWorkspace();
		IProjectDescription description = workspace
				.newProjectDescription(project.getName());
		description.setLocationURI(null);
		description.setNatureIds(new String[] {"com.cyderex.bpm.businessmodelingnature"});
		try {
			project.create(description,
					new SubProgressMonitor(ProgressMonitors.emptyMonitor(), 10));
			project.open(IResource.BACKGROUND_REFRESH,
					ProgressMonitors.emptyMonitor());
		} catch (CoreException ce) {
			throw new StoreException(ce);
		}
	}

	/**
	 * Hands description and creation to the style project helper; any Throwable, errors included,
	 * is wrapped in StoreException.
	 */
	private static void createStyleProject(IProject project, String natureId)
			throws StoreException {
		IProjectDescription description = StyleProjectCreatorHelper
				.createStyleProjectDescription(project.getName(), null,
						natureId);
		try {
			StyleProjectCreatorHelper.createProject(description, project,
					ProgressMonitors.emptyMonitor());
		} catch (Throwable th) {
			throw new StoreException(th);
		}
	}

	/**
	 * The copier is switched to simulation with the listener attached before copyTo walks it, so
	 * the listener sees each target file the copy would touch. A null copier is skipped, and IO
	 * and core failures become StoreException.
	 */
	private void simulateCopy(WorkspaceCopier workspaceCopier,
			IProject project, Listener listener) throws StoreException {
		if (workspaceCopier != null) {
			workspaceCopier.listener(listener).simulation();
			try {
				workspaceCopier.copyTo(project,
						ProgressMonitors.emptyMonitor());
			} catch (IOException e) {
				throw new StoreException(e);
			} catch (CoreException e) {
				throw new StoreException(e);
			}
		}
	}

	/**
	 * Copies for real, then registers the project with StoreCore under the item's binding path
	 * prefix plus the unique path of the main binary. Every copy registers that same main-binary
	 * path, whichever archive it came from.
	 */
	private void copyFiles(WorkspaceCopier workspaceCopier, IProject project)
			throws StoreException {
		if (workspaceCopier != null) {
			try {
				workspaceCopier.copyTo(project,
						ProgressMonitors.emptyMonitor());

				ResourceType resType = version.getItem().getResourceType();
				String uniquePath = StoreBinaryPaths.findUniquePath(binary,
						version.getItem().getResourceType());
				StoreCore.getDefault().mapResource(
						resType.getBindingPathPrefix() + uniquePath, version,
						project);
			} catch (IOException e) {
				throw new StoreException(e);
			} catch (CoreException e) {
				throw new StoreException(e);
			}
		}
	}

	/**
	 * Guards the operations that read the archive fields, which stay null until loadBinaries runs.
	 */
	private void checkLoadedBinaries() throws StoreException {
		if (!loaded) {
			throw new StoreException("Binaries not yet loaded");
		}
	}

	/**
	 * For project-type items the copier takes only the sub-tree at the binary's unique path, so
	 * that folder's content lands in the project. Other items copy the whole archive into the
	 * project and merge certain files through a decorator. Both kinds ignore the project
	 * description and route writes through the current file adapter.
	 */
	private WorkspaceCopier newMainWorkspaceCopier() throws StoreException {
		ResourceType resType = version.getItem().getResourceType();
		if (resType == ResourceType.STYLE_PROJECT
				|| resType == ResourceType.MOBILE_STYLE_PROJECT
				|| resType == ResourceType.WEB_PROJECT
				|| resType == ResourceType.MOBILE_PROJECT
				|| resType == ResourceType.BPM_PROJECT) {
			String uniquePath = StoreBinaryPaths.findUniquePath(binary, version
					.getItem().getResourceType());
			return WorkspaceCopier
					.fromZip(
							(ZipContainerEntry) binary.getChild(uniquePath))
					.skipSameContents().recurse().fileAdapter(fileAdapter)
					.ignoreProjectDescription();
		} else {
			// Stays null for item types other than components, validation rules and templates, so
			// those files are written as they come.
			ContentDecorator contentDecorator = null;
			if (resType == ResourceType.COMPONENT
					|| resType == ResourceType.VALIDATION_RULE
					|| resType == ResourceType.MOBILE_COMPONENT
					|| resType == ResourceType.MOBILE_VALIDATION_RULE) {
				contentDecorator = ComponentContentDecorator.INSTANCE;
			} else if (resType == ResourceType.TEMPLATE
					|| resType == ResourceType.MOBILE_TEMPLATE) {
				contentDecorator = LayoutContentDecorator.INSTANCE;
			}
			return WorkspaceCopier.fromZip(binary).skipSameContents()
					.contentDecorator(contentDecorator).recurse()
					.fileAdapter(fileAdapter).ignoreProjectDescription();
		}
	}

	/**
	 * Builds the templates archive copier for secondary projects, merging Layout.xml through the
	 * layout decorator. It returns null when the version has no templates. Unlike the main copier,
	 * it does not ignore project descriptions.
	 */
	private WorkspaceCopier newStyleTemplatesWorkspaceCopier()
			throws StoreException {
		ContentDecorator contentDecorator = null;
		if (version.hasTemplates()) {
			contentDecorator = LayoutContentDecorator.INSTANCE;
			return WorkspaceCopier.fromZip(templatesBinary).skipSameContents()
					.contentDecorator(contentDecorator).recurse()
					.fileAdapter(fileAdapter);
		}
		return null;
	}

	/**
	 * Uses the same templates archive with no decorator, for the store standard templates project.
	 * It returns null when there are no templates or when the first secondary project already is
	 * that project.
	 */
	private WorkspaceCopier newStoreTemplatesWorkspaceCopier(
			IProject storeTemplatesProject) throws StoreException {
		if (version.hasTemplates()
				&& (secondaryProjects.isEmpty() || !secondaryProjects.get(0)
						.getName().equals(storeTemplatesProject.getName()))) {
			return WorkspaceCopier.fromZip(templatesBinary).skipSameContents()
					.recurse().fileAdapter(fileAdapter);
		}
		return null;
	}

	/**
	 * Copies only the folder at the sample archive's unique path; returns null when the version
	 * has no sample project.
	 */
	private WorkspaceCopier newSampleWorkspaceCopier(ResourceType sampleResType)
			throws StoreException {
		if (version.hasSampleProject()) {
			String sampleUniquePath = StoreBinaryPaths.findUniquePath(
					sampleProjectBinary, sampleResType);
			return WorkspaceCopier.fromZip(
					(ZipContainerEntry) sampleProjectBinary
							.getChild(sampleUniquePath)).skipSameContents()
					.recurse().fileAdapter(fileAdapter);
		}
		return null;
	}

	/**
	 * Copies only the folder at the style archive's unique path; returns null when the version has
	 * no style project.
	 */
	private WorkspaceCopier newStyleWorkspaceCopier(ResourceType styleResType)
			throws StoreException {
		if (version.hasStyleProject()) {
			String styleUniquePath = StoreBinaryPaths.findUniquePath(
					styleProjectBinary, styleResType);
			return WorkspaceCopier.fromZip(
					(ZipContainerEntry) styleProjectBinary
							.getChild(styleUniquePath)).skipSameContents()
					.recurse().fileAdapter(fileAdapter);
		}
		return null;
	}

	/**
	 * Makes sure the project exists and is open. A missing project is created with a default
	 * description, and a closed one is opened.
	 */
	private void ensureAvailable(IProject project) throws StoreException {
		try {
			if (!project.exists()) {
				project.create(ProgressMonitors.emptyMonitor());
				project.open(ProgressMonitors.emptyMonitor());
			} else if (!project.isOpen()) {
				project.open(ProgressMonitors.emptyMonitor());
			}
		} catch (CoreException ce) {
			throw new StoreException(ce);
		}
	}

	/**
	 * Merges an incoming Layout.xml into the existing one instead of overwriting it; other files
	 * and new targets pass through unchanged. Resources entries are matched by name, and unmatched
	 * source entries are appended. A matched entry is replaced when the target has no version, or
	 * when the source version is equal or newer by ResourceVersionComparator. Example: target 1.0
	 * and source 1.2 compare as less, so the source wins. A source entry without a version never
	 * replaces a versioned target entry.
	 */
	private static enum LayoutContentDecorator implements ContentDecorator {

		INSTANCE;

		@Override
		public ByteSource decorate(ByteSource input, IFile targetFile)
				throws IOException, CoreException {
			if (!targetFile.exists()) {
				return input;
			}
			if (targetFile.getName().equals("Layout.xml")) {
				// Identical content needs no merge.
				if (input.contentEquals(Workspaces.asByteSource(targetFile))) {
					return input;
				}
				try {
					boolean modified = false;
					FastDocumentFactory docFactory = new FastDocumentFactory.Builder()
							.build();
					Element sourceLayout = Documents.parse(input, docFactory)
							.getRootElement();
					Element targetLayout = Documents.parse(
							Workspaces.asByteSource(targetFile), docFactory)
							.getRootElement();
					Element sourceResources = sourceLayout.element("Resources");
					Element targetResources = targetLayout
							.element("Resources");
					if (sourceResources != null) {
						List<?> resources = sourceResources.elements();
						for (Iterator<?> i = resources.iterator(); i.hasNext();) {
							Element sourceEntry = (Element) i.next();
							// Detaching takes the element out of the source document so the target
							// document can take it.
							sourceEntry.detach();
							Element targetEntry = locateEntry(sourceEntry,
									targetResources);
							if (targetEntry == null) {
								if (targetResources == null) {
									// A target layout with no Resources section gets one when the
									// first entry is added.
									targetResources = targetLayout.addElement("Resources");
								}
								targetResources.add(sourceEntry);
								modified = true;
							} else {
								String targetVersion = targetEntry
										.attributeValue("version");
								String sourceVersion = sourceEntry
										.attributeValue("version");
								if (targetVersion == null
										|| (sourceVersion != null && ResourceVersionComparator.INSTANCE
												.compare(targetVersion,
														sourceVersion) <= 0)) {
									targetEntry.detach();
									targetResources.add(sourceEntry);
									modified = true;
								}
							}
						}
					}
					// Without changes, the existing file bytes come back as they are; otherwise
					// the merged target document is written out as UTF-8.
					if (modified) {
						String content = Documents.toString(targetLayout
								.getDocument());
						return ByteSource.wrap(content.getBytes(Charsets.UTF_8));
					} else {
						return Workspaces.asByteSource(targetFile);
					}
				} catch (DocumentException e) {
					// Parse failures surface as IOException to fit the decorator signature; only
					// the message is kept.
					throw new IOException(e.getMessage());
				}
			} else {
				return input;
			}
		}

		/**
		 * Finds the first target resource with the same name attribute. A missing name counts as
		 * the empty string, so two unnamed entries match. Returns null when targetResources is
		 * null or nothing matches.
		 */
		private Element locateEntry(Element sourceEntry, Element targetResources) {
			if (targetResources != null) {
				List<?> resources = targetResources.elements();
				for (Iterator<?> i = resources.iterator(); i.hasNext();) {
					Element targetEntry = (Element) i.next();
					if (sourceEntry.attributeValue("name", "").equals(
							targetEntry.attributeValue("name", ""))) {
						return targetEntry;
					}
				}
			}
			return null;
		}

	}

	/**
	 * Merges an incoming project-root .classpath and META-INF/MANIFEST.MF into existing ones
	 * rather than replacing them. All other files, new targets and identical contents pass through
	 * as the incoming bytes.
	 */
	private static enum ComponentContentDecorator implements ContentDecorator {

		INSTANCE;

		/**
		 * Path prefix of the container entry whose remaining part is a numeric configuration,
		 * merged by bitwise OR.
		 */
		private static final String WR_LIB_PREFIX = "com.cyderex.ide.ui.CYDEREX_CONTAINER/";

		/**
		 * Classpath kinds the target keeps as they are, unless the entry is the prefixed
		 * container.
		 */
		private static final Set<String> KINDS_TO_SKIP = Sets.newHashSet("con",
				"src", "output");

		@Override
		public ByteSource decorate(ByteSource input, IFile targetFile)
				throws IOException, CoreException {
			if (!targetFile.exists()) {
				return input;
			}
			if (targetFile.getProjectRelativePath().equals(
					new Path(".classpath"))) {
				if (!input.contentEquals(Workspaces.asByteSource(targetFile))) {
					try {
						boolean modified = false;
						Element sourceClasspath = Documents.parse(input,
								new FastDocumentFactory.Builder().build())
								.getRootElement();
						Element targetClasspath = Documents.parse(
								Workspaces.asByteSource(targetFile),
								new FastDocumentFactory.Builder().build())
								.getRootElement();

						// Each source entry is handled in one of two ways. The prefixed container
						// is added when the target has none; otherwise its configuration is merged
						// into the target's. Any other entry is appended only when no target entry
						// has the same kind and path; for example, a source lib entry for x.jar
						// already present in the target is skipped.
						for (Iterator<?> i = sourceClasspath.selectNodes(
								"classpathentry").iterator(); i.hasNext();) {
							Element sourceEntry = (Element) i.next();
							// The target keeps its own container, source and output entries,
							// except the prefixed container, which is merged below.
							if (KINDS_TO_SKIP.contains(sourceEntry
									.attributeValue("kind"))
									&& !sourceEntry.valueOf("@path").startsWith(
											WR_LIB_PREFIX)) {
								continue;
							}
							if (sourceEntry.valueOf("@path").startsWith(
									WR_LIB_PREFIX)) {
								Element targetEntry = (Element) targetClasspath
										.selectSingleNode("classpathentry[starts-with(@path, '"
												+ WR_LIB_PREFIX + "')]");
								if (targetEntry == null) {
									sourceEntry.detach();
									targetClasspath.add(sourceEntry);
									modified = true;
								} else {
									// Example: a source suffix of 5 and a target suffix of 3 give
									// the prefix plus 7, since 5 | 3 is 7.
									String sourceContainerConf = sourceEntry
											.valueOf("@path").substring(
													WR_LIB_PREFIX.length());
									String targetContainerConf = targetEntry
											.valueOf("@path").substring(
													WR_LIB_PREFIX.length());
									if (!sourceContainerConf
											.equals(targetContainerConf)) {
										targetEntry.addAttribute(
												"path",
												WR_LIB_PREFIX
														+ mergeContainerConf(
																sourceContainerConf,
																targetContainerConf));
										modified = true;
									}
								}
							} else if (!locateEntry(sourceEntry,
									targetClasspath)) {
								sourceEntry.detach();
								targetClasspath.add(sourceEntry);
								modified = true;
							}
						}

						// Returns the merged document, or the untouched target bytes when nothing
						// was added.
						if (modified) {
							return ByteSource.wrap(Documents.toString(
									targetClasspath.getDocument()).getBytes());
						} else {
							return Workspaces.asByteSource(targetFile);
						}
					} catch (Exception e) {
						throw new IOException(e);
					}
				} else {
					return input;
				}
			}
			if (targetFile.getProjectRelativePath().equals(
					new Path("META-INF/MANIFEST.MF"))) {
				if (!input.contentEquals(Workspaces.asByteSource(targetFile))) {
					try {
						boolean modified = false;
						Manifest sourceManifest = null;
						Manifest targetManifest = null;
						// The Closer closes both streams whether parsing succeeds or fails, and
						// rethrow keeps the original failure.
						Closer closer = Closer.create();
						try {
							sourceManifest = new Manifest(closer.register(input
									.openStream()));
							targetManifest = new Manifest(closer
									.register(targetFile.getContents()));
						} catch (Exception exc) {
							throw closer.rethrow(exc);
						} finally {
							closer.close();
						}
						Attributes targetAttributes = targetManifest
								.getMainAttributes();
						// Insertion order keeps the target's bundles first, then new ones from the
						// source. Entries are split on commas and compared as exact strings.
						// Example: target a,b and source b,c give a,b,c and mark the manifest
						// modified. A source that adds nothing new leaves the target bytes as they
						// are.
						Set<String> requireBundles = Sets.newLinkedHashSet();
						String targetRequiredBundlesStr = targetAttributes
								.getValue("Require-Bundle");
						if (targetRequiredBundlesStr != null) {
							requireBundles.addAll(Arrays
									.asList(targetRequiredBundlesStr
											.split(",")));
						}
						Attributes sourceAttributes = sourceManifest
								.getMainAttributes();
						String sourceRequiredBundlesStr = sourceAttributes
								.getValue("Require-Bundle");
						if (sourceRequiredBundlesStr != null) {
							for (String requiredBundle : sourceRequiredBundlesStr
									.split(",")) {
								modified |= requireBundles.add(requiredBundle);
							}
						}
						if (modified) {
							targetAttributes.putValue("Require-Bundle",
									Joiner.on(',').join(requireBundles));
							ByteArrayOutputStream output = new ByteArrayOutputStream();
							targetManifest.write(output);
							return ByteSource.wrap(output.toByteArray());
						} else {
							return Workspaces.asByteSource(targetFile);
						}

					} catch (Exception e) {
						throw new IOException(e);
					}
				} else {
					return input;
				}
			}
			return input;
		}

		/**
		 * True when some target classpath entry has the same kind and path, with missing
		 * attributes compared as empty strings.
		 */
		private boolean locateEntry(Element sourceEntry, Element targetClasspath) {
			for (Iterator<?> i = targetClasspath.selectNodes("classpathentry")
					.iterator(); i.hasNext();) {
				Element targetEntry = (Element) i.next();
				if (hasSameAttribute(sourceEntry, targetEntry, "kind")
						&& hasSameAttribute(sourceEntry, targetEntry, "path")) {
					return true;
				}
			}
			return false;
		}

		private boolean hasSameAttribute(Element elem1, Element elem2,
				String name) {
			return elem1.attributeValue(name, "").equals(
					elem2.attributeValue(name, ""));
		}

		/**
		 * ORs two numeric configurations. If either one is not an integer, a fixed fallback
		 * configuration is returned instead.
		 */
		private static String mergeContainerConf(String sourceConf,
				String targetConf) {
			try {
				int sourceMask = Integer.parseInt(sourceConf);
				int targetMask = Integer.parseInt(targetConf);
				int value = sourceMask | targetMask;
				return Integer.toString(value);
			} catch (Exception e) {
				// Fallback configuration
				return "30";
			}
		}
	}

	/**
	 * INSTALL may create projects and derive targets from the binary; UPDATE writes only into the
	 * projects the factory selected.
	 */
	static enum Mode {
		INSTALL, UPDATE
	}

	/**
	 * Swaps project names in a model file's ReferencedProject elements between real names and the
	 * two placeholders. updateProjectDependencies fills the placeholders after install, and
	 * replaceWithPlaceholder does the reverse into a temporary file.
	 */
	public static final class SampleProjectHelper {

		private SampleProjectHelper() {
		}

		private static final String COMPONENTS_PROJECT_PLACE_HOLDER = "$_COMPONENTS_PROJECT_PLACE_HOLDER_$";

		private static final String STYLE_PROJECT_PLACE_HOLDER = "$_STYLE_PROJECT_PLACE_HOLDER_$";

		/**
		 * Renames each ReferencedProject whose name is a key in old2new, then keeps only the first
		 * element for each resulting name. This way, two references renamed to the same project
		 * end up as one. Example: a reference to the style placeholder and one to MyStyles, with
		 * the placeholder mapped to MyStyles, become a single MyStyles reference. Any failure is
		 * rethrown unchecked.
		 */
		private static void replace(CharSource input, CharSink output,
				Map<String, String> old2new) {
			try {
				Document doc = Documents.parse(input, StoreCore.getDefault()
						.getDocumentFactory());
				Multimap<String, Element> multimap = HashMultimap.create();
				for (Element refPrjElement : Elements.elements(
						doc.getRootElement(), "ReferencedProject")) {
					String newName = old2new.get(refPrjElement
							.attributeValue("name"));
					if (!Strings.isNullOrEmpty(newName)) {
						refPrjElement.addAttribute("name", newName);
					}
					multimap.put(refPrjElement.attributeValue("name"),
							refPrjElement);
				}
				for (Map.Entry<String, Collection<Element>> entry : multimap
						.asMap().entrySet()) {
					Collection<Element> set = entry.getValue();
					boolean isFirst = true;
					for (Element element : set) {
						if (isFirst) {
							isFirst = false;
						} else {
							element.detach();
						}
					}
				}

				Writer writer = null;
				try {
					writer = output.openStream();
					Preconditions.checkNotNull(writer);
					OutputFormat outFormat = OutputFormat.createPrettyPrint();
					outFormat.setEncoding("UTF-8");
					XMLWriter xmlWriter = Documents.newFilteredXmlWriter(
							outFormat, null, null);
					xmlWriter.setWriter(writer);
					// Characters above 127 are written as character references, so the output
					// stays ASCII under the declared UTF-8 encoding.
					xmlWriter.setMaximumAllowedCharacter(127);
					xmlWriter.write(doc);
					xmlWriter.flush();
				} finally {
					// The writer is closed even when writing fails, and any error while closing is
					// not reported.
					Closeables2.closeQuietly(writer);
				}
			} catch (Exception exc) {
				Throwables.propagate(exc);
			}
		}

		/**
		 * Maps placeholders to real project names according to the item type. Web and mobile items
		 * take the style name from the first secondary project, while style and template items
		 * take it from the first main project. Components take the components name from the first
		 * main project and a style name only when a secondary project exists. Any other type
		 * throws. Model.wr in the target project is then rewritten in place and the project
		 * refreshed.
		 */
		private static void updateProjectDependencies(
				IProject targetIFMLProject,
				IItem.ResourceType resourceType,
				List<IProject> projects,
				@Nonnull List<IProject> secondaryProjects) {
			ImmutableMap.Builder<String, String> builder = ImmutableMap.builder();

			switch (resourceType) {
				case WEB_PROJECT:
				case MOBILE_PROJECT:
					builder.put(STYLE_PROJECT_PLACE_HOLDER, secondaryProjects.get(0).getName());
					break;

				case STYLE_PROJECT:
				case MOBILE_STYLE_PROJECT:
				case TEMPLATE:
				case MOBILE_TEMPLATE:
					builder.put(STYLE_PROJECT_PLACE_HOLDER, projects.get(0).getName());
					break;

				case COMPONENT:
				case MOBILE_COMPONENT:
				case VALIDATION_RULE:
				case MOBILE_VALIDATION_RULE:
					IProject targetComponentsProject = projects.get(0);
					builder.put(COMPONENTS_PROJECT_PLACE_HOLDER,
							targetComponentsProject.getName());
					if (!secondaryProjects.isEmpty()) {
						builder.put(STYLE_PROJECT_PLACE_HOLDER, secondaryProjects.get(0).getName());
					}
					break;

				default:
					throw new RuntimeException("Unexpected type "
							+ resourceType);
			}

			// Actual replace
			Map<String, String> old2new = builder.build();
			if (old2new.isEmpty()) {
				return;
			}
			IFile modelFile = targetIFMLProject.getFile("Model.wr");
			CharSource input = Workspaces.asCharSource(modelFile);
			String charset = null;
			try {
				charset = modelFile.getCharset();
			} catch (CoreException e) {
				Throwables.propagate(e);
			}
			// The file is read and written in its own charset. replace parses the whole input
			// before opening this sink, which lets it rewrite the same file.
			CharSink output = Workspaces.asCharSink(modelFile, charset);
			replace(input, output, old2new);

			try {
				// Refreshes the project tree to full depth after the write; CoreException is
				// rethrown unchecked.
				targetIFMLProject.refreshLocal(IProject.DEPTH_INFINITE, null);
			} catch (CoreException exc) {
				Throwables.propagate(exc);
			}
		}

		/**
		 * Collects the projects that own the existing resources at the given paths. Each project
		 * name maps to the components placeholder when the project has any nature's components
		 * nature, or else to the style placeholder when it has a style nature. Projects with
		 * neither are not mapped. The source content is written with these replacements into
		 * tempFile in the source file's charset, and srcFile itself is not written.
		 */
		public static void replaceWithPlaceholder(IFile srcFile, File tempFile,
				List<IPath> paths) {
			Collection<IProject> allProjects = Sets.newHashSet();
			for (IResource res : Workspaces.getExistingResources(paths)) {
				allProjects.add(res.getProject());
			}
			ImmutableMap.Builder<String, String> builder = ImmutableMap.builder();
			for (IProject prj : allProjects) {
				String name = prj.getName();
				for (IfmlNature ifmlNature : IfmlNature.values()) {
					if (ProjectNatures.hasNature(prj,
							ifmlNature.getComponentsProjectNatureId())) {
						builder.put(name,
								"$_COMPONENTS_PROJECT_PLACE_HOLDER_$");
					} else if (ProjectNatures.hasNature(prj,
							ifmlNature.getStyleProjectNatureId())) {
						builder.put(name, "$_STYLE_PROJECT_PLACE_HOLDER_$");
					}
				}

			}
			CharSource input = Workspaces.asCharSource(srcFile);
			String charset = null;
			try {
				charset = srcFile.getCharset();
			} catch (CoreException e) {
				Throwables.propagate(e);
			}
			CharSink output = Files.asCharSink(tempFile,
					Charsets.toCharset(charset));
			replace(input, output, builder.build());
		}

	}

}
