/*
 * Listens to workbench part events for one multi-page model editor and to two component model
 * change sources, turning detected changes into prompts to reopen or refresh that editor. Change
 * callbacks and the resource delta visitor only set flags such as componentsModelChanged and
 * descriptionProjectFileChanged; partActivated acts on them later, in a fixed priority, and the
 * handler that runs clears its own flag. Registration with the units and components plugins is
 * tied to the editor's open and close events. Save hooks reload the local changes cache and team
 * labels, and static helpers let other code save dirty editors of a web project and its
 * dependencies or reopen an editor after a dependency change.
 */
package com.cyderex.ide.ui.editors;

import com.google.common.collect.Sets;
import com.cyderex.commons.eclipse.core.resources.ProjectNatures;
import com.cyderex.commons.eclipse.core.runtime.Logs;
import com.cyderex.commons.eclipse.ui.widgets.Displays;
import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.commons.mf.MFPlugin;
import com.cyderex.commons.mf.ui.MFUIPlugin;
import com.cyderex.commons.mf.ui.editors.AbstractMultiEditorPartListener;
import com.cyderex.commons.mf.ui.editors.IMFEditorPart;
import com.cyderex.commons.mf.ui.editors.IMFSelectionHandler;
import com.cyderex.commons.mf.ui.editors.MFEditorHelper;
import com.cyderex.commons.mf.ui.editors.MFGraphEditor;
import com.cyderex.commons.mf.ui.editors.MFMultiEditor;
import com.cyderex.commons.startup.RunningMode;
import com.cyderex.ide.components.core.ComponentsCore;
import com.cyderex.ide.components.core.ComponentsDelta;
import com.cyderex.ide.components.core.ComponentsModelChangedEvent;
import com.cyderex.ide.components.core.ComponentsProjectType;
import com.cyderex.ide.components.core.IComponentsModelChangedListener;
import com.cyderex.ide.components.core.IComponentsProject;
import com.cyderex.ide.core.CydeRexNatures;
import com.cyderex.ide.core.resources.MultiFileProjectSaver;
import com.cyderex.ide.model.IGenericPanelLike;
import com.cyderex.ide.model.IWebProject;
import com.cyderex.ide.model.MultiFileProjectChecker;
import com.cyderex.ide.model.MultiFileProjectConverterHelper;
import com.cyderex.ide.ui.WRUIPlugin;
import com.cyderex.ide.ui.explorer.views.WRExplorerHelper;
import com.cyderex.ide.ui.grid.views.LayoutViewerEditorPart;
import com.cyderex.ide.ui.viewers.LocalChangesCache;
import com.cyderex.ide.units.UnitsPlugin;
import com.cyderex.ide.units.core.ComponentModelChangedEvent;
import com.cyderex.ide.units.core.ComponentModelElementDelta;
import com.cyderex.ide.units.core.IComponentModelChangedListener;
import com.cyderex.ide.units.core.IPluginModelElement;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.apache.commons.collections.Predicate;
import org.apache.commons.lang.ArrayUtils;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IResourceDelta;
import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IFileEditorInput;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.IWorkbenchPartReference;

public class WebProjectEditorPartListener extends
		AbstractMultiEditorPartListener implements
		IComponentModelChangedListener, IComponentsModelChangedListener {

	/**
	 * Accepts any IFile except one whose project-relative path is exactly Model.wr; objects that
	 * are not files evaluate to false.
	 */
	private static final Predicate DIRTY_EDITOR_EVALUATOR = new Predicate() {

		@Override
		public boolean evaluate(Object object) {
			if (object instanceof IFile && !((IFile) object).getProjectRelativePath().toString().equals("Model.wr")) {
				return true;
			}
			return false;
		}
	};
	/**
	 * Set by either model listener when an event touches a relevant project, and cleared by
	 * handleComponentsModelChanged on a later activation.
	 */
	private boolean componentsModelChanged = false;
	/**
	 * Set by visit when the content of the editor project's .project file changes; cleared only in
	 * handleDescriptionProjectFileChanged.
	 */
	private boolean descriptionProjectFileChanged = false;
	/**
	 * Makes the identifier check run at most once per listener instance, even when it throws or
	 * the user declines.
	 */
	private boolean checkedIds = false;

	public WebProjectEditorPartListener(MFMultiEditor editor) {
		super(editor);
	}

	/**
	 * Returns false only while the Debug perspective is the active perspective.
	 */
	public boolean enableOutlineAutoShowing() {
		if ("org.eclipse.debug.ui.DebugPerspective"
				.equals(MFUIPlugin.getPerspectiveId()))
			return false;
		return true;
	}

	public void partActivated(IWorkbenchPartReference partRef) {
		IWorkbenchPart editorPart = partRef.getPart(false);
		// Only activation of this listener's own editor is handled; other parts are ignored.
		if (editorPart == editor) {
			((MFMultiEditor) editor).refreshActiveGraphEditor();
			// When this returns true the method stops here, so any pending flags below stay set
			// for a later activation.
			if (handleProjectEditorActivated())
				return;

			// Only one pending change is handled per activation, in this order: component changes,
			// editor file changes, .project changes, and the identifier check only when none is
			// pending. Example: with both componentsModelChanged and descriptionProjectFileChanged
			// set, the first activation prompts about components and the next one about
			// dependencies.
			if (this.componentsModelChanged) {
				handleComponentsModelChanged();
			} else if (editorFileChanged()) {
				handleProjectFileChanged("The CydeRex model file has been changed.\nDo you want to load the changes?");
			} else if (this.descriptionProjectFileChanged) {
				IMFRootElement rootElement = getMultiEditor().getInputModel();
				if (rootElement != null) {
					// The flag is only cleared inside handleDescriptionProjectFileChanged, so if
					// the model is null or lacks enableProjectDependencies set to "true" the flag
					// stays set and later activations keep taking this branch instead of the
					// identifier check.
					if ("true".equals(rootElement
							.valueOf("@enableProjectDependencies")))
						handleDescriptionProjectFileChanged();
				}
			} else {
				handleCheckIds();
			}
		}
	}

	@Override
	public void partClosed(IWorkbenchPartReference partRef) {
		// Unregisters from both sources so a closed editor gets no further model events; mirrors
		// the registration in partOpened.
		if (partRef.getPart(false) == editor) {
			ComponentsCore.getDefault().removeModelChangedListener(this);
			UnitsPlugin.getDefault().removeModelChangedListener(this);
		}
		super.partClosed(partRef);
	}

	@Override
	public void partOpened(IWorkbenchPartReference partRef) {
		if (partRef.getPart(false) == editor) {
			UnitsPlugin.getDefault().addModelChangedListener(this);
			ComponentsCore.getDefault().addModelChangedListener(this);
		}
		super.partOpened(partRef);
	}

	/**
	 * Only records the change; the reopen prompt waits until the editor is next activated.
	 */
	public void componentModelChanged(ComponentModelChangedEvent event) {
		if (affect(event))
            this.componentsModelChanged = true;
	}

	public void componentsModelChanged(ComponentsModelChangedEvent event) {
		if (affect(event))
            this.componentsModelChanged = true;
	}

	/**
	 * Relevance depends on the editor model's referenced projects: a null array means no
	 * restriction, an empty array means no event is relevant, otherwise only changes in listed
	 * projects count.
	 */
	private boolean affect(ComponentsModelChangedEvent event) {
		IMFRootElement rootElem = MFPlugin.getDefault().getModel(editorFile);
		IProject[] referencedProjects = MFPlugin.getDefault()
				.getReferencedProjects(rootElem);
		if (referencedProjects == null)
			return isMajorEvent(event, null);
		else if (referencedProjects.length == 0)
			return false;
		else
			return isMajorEvent(event, Sets.newHashSet(referencedProjects));
	}

	/**
	 * Collects workspace projects touched by project add/remove and validation rule
	 * add/change/remove deltas, and by file deltas whose path ends with /Images/16.png; other
	 * delta types are ignored. Example: FILE_CHANGED for Foo/Images/16.png in project P, with
	 * references {P, Q}, gives changedProjects {P}, which is not disjoint, so the result is true.
	 */
	private boolean isMajorEvent(ComponentsModelChangedEvent event,
			Set<IProject> referencedProjects) {
		Set<IProject> changedProjects = Sets.newHashSet();
		for (ComponentsDelta delta : event.getDeltas()) {
			IComponentsProject compPrj = null;
			switch (delta.getType()) {
			case PROJECT_ADDED:
			case PROJECT_REMOVED:
			case VALIDATION_RULE_ADDED:
			case VALIDATION_RULE_CHANGED:
			case VALIDATION_RULE_REMOVED:
				compPrj = delta.getProject();
				// Components projects with no workspace project are left out.
				if (compPrj != null && compPrj.getWorkspaceProject() != null)
					changedProjects.add(compPrj.getWorkspaceProject());
				break;
			case FILE_ADDED:
			case FILE_CHANGED:
			case FILE_REMOVED:
				IFile file = delta.getFile();
				if (file != null
						&& file.getProjectRelativePath().toString()
								.endsWith("/Images/16.png"))
					changedProjects.add(file.getProject());
				break;
			default:
				break;
			}
		}
		// With null references any collected project makes the event major; with none collected
		// the result is false either way.
		if (!changedProjects.isEmpty()) {
			if (referencedProjects == null)
				return true;
			else
				return !Collections.disjoint(changedProjects,
						referencedProjects);
		} else {
			return false;
		}
	}

	/**
	 * Same null/empty rule as the other overload, but here one delta whose element belongs to a
	 * referenced project is enough; with null references every event counts, even one without
	 * deltas.
	 */
	private boolean affect(ComponentModelChangedEvent event) {
		IMFRootElement rootElem = MFPlugin.getDefault().getModel(editorFile);
		IProject[] referencedProjects = MFPlugin.getDefault()
				.getReferencedProjects(rootElem);
		if (referencedProjects == null)
			return true;
		else if (referencedProjects.length == 0)
			return false;
		else {
			for (ComponentModelElementDelta delta : event.getDeltas()) {
				IPluginModelElement elem = delta.getElement();
				IProject unitPrj = elem.getProject();
				if (ArrayUtils.contains(referencedProjects, unitPrj))
					return true;
			}
			return false;
		}
	}

	/**
	 * Reloads the local changes cache and notifies the team label manager on a separate thread
	 * after a fixed 1200 ms delay, so the base class opening below runs at once without waiting.
	 */
	@Override
	public void opening(final IProject project) {
		new Thread(new Runnable() {

			@Override
			public void run() {
				// An interrupted or failed sleep is ignored and the work still proceeds.
				try {
					Thread.sleep(1200);
				} catch (Throwable t) {
				}
				// Each step has its own catch, so a failed cache reload still lets the team label
				// manager be notified.
				try {
					LocalChangesCache.getDefault().reload(project);
				} catch (Throwable t) {
					Logs.logError(t, WRUIPlugin.getDefault().getBundle());
				}
				try {
					WRUIPlugin.getTeamLabelManager().opening(project);
				} catch (Throwable t) {
					Logs.logError(t, WRUIPlugin.getDefault().getBundle());
				}
			}
		}).start();
		super.opening(project);
	}

	protected void handleAboutToSave(IProject project) {
		WRUIPlugin.getTeamLabelManager().aboutToSave(project);
	}

	/**
	 * The cache is reloaded before resources are refreshed and team labels updated; resetting the
	 * file-changed state comes last, after the refresh.
	 */
	protected void handleSaved(Set<IFile> changedResources, IProject project) {
		LocalChangesCache.getDefault().reload(project);
		refreshChangedResources(changedResources, true);
		WRUIPlugin.getTeamLabelManager().saved(changedResources, project);
		this.resetFileChanged();
	}

	protected void handleRefreshProjects(Set<IProject> projectsToRefresh) {
		for (IProject project : projectsToRefresh) {
			LocalChangesCache.getDefault().reload(project);
		}
	}

	/**
	 * Checks the model's internal identifiers against the project structure for its components
	 * project type; on mismatches, tests mode throws, otherwise the user is asked to fix, save and
	 * reopen.
	 */
	private void handleCheckIds() {
		if (checkedIds)
			return;
		try {
			// Set before any work so an exception or a declined prompt does not cause the check to
			// repeat.
			checkedIds = true;
			final IMFRootElement rootElement = getMultiEditor().getInputModel();
			ComponentsProjectType componentsProjectType = ComponentsProjectType
					.getSupportedType(getMultiEditor().getModelFile().getProject());
			final MultiFileProjectChecker.CheckInfo checkInfo = MultiFileProjectChecker
					.checkSyntaxId(rootElement, componentsProjectType);
			// No check result or no invalid elements means nothing to report.
			if (checkInfo == null)
				return;
			if (checkInfo.getInvalidElements().isEmpty())
				return;

			// Thrown inside the try, so it ends up logged by the outer catch rather than leaving
			// this method.
			if (RunningMode.isTestsMode()) {
				throw new RuntimeException(
						"One or more internal identifiers are not aligned with the current project structure. File: "
								+ getMultiEditor().getModelFile());
			}
			final IFile file = MFPlugin.getDefault().getFile(rootElement);
			final IProject project = file.getProject();
			MFEditorHelper
					.reopenEditor(
							this.editor,
							"Internal Identifiers Warning",
							"One or more internal identifiers are not aligned with the current project structure.\nWould you like to automatically fix, save and reopen the current project now?",
							new Runnable() {

								@Override
								public void run() {
									// The editor is saved only if fixSyntaxId completes without
									// throwing; either failure is logged.
									try {
										MultiFileProjectConverterHelper
												.fixSyntaxId(
														rootElement,
														project,
														MultiFileProjectConverterHelper.ReplacerConfiguration
																.get()
																.initIdProvider(
																		true)
																.jobName(
																		"Identifiers Alignment"));
										WebProjectEditorPartListener.this.editor
												.doSave(new NullProgressMonitor());
									} catch (Throwable e) {
										Logs.logError(
												e,
												WRUIPlugin
														.getDefault()
														.getBundle());
									}
								}

							}, 4,
							checkInfo.getDetails(), getNewEditorFilePath());
		} catch (Throwable e) {
			Logs.logError(e, WRUIPlugin.getDefault().getBundle());
		}

	}

	/**
	 * Clears the flag before prompting, so declining the reopen does not bring the prompt back on
	 * the next activation.
	 */
	private boolean handleComponentsModelChanged() {
		componentsModelChanged = false;
		return MFEditorHelper
				.reopenEditor(
						this.editor,
						"Components Changed",
						"One or more changes on the configured CydeRex components has been detected.\nIt is recommended you reopen the current project for the changes to take effect. Would you like to reopen the current project now?",
						editorFilePath);
	}

	private boolean handleDescriptionProjectFileChanged() {
		descriptionProjectFileChanged = false;
		return handleDescriptionProjectFileChanged(editor);
	}

	/**
	 * The reopen path is the full workspace path of the editor's input file, or null when the
	 * input is not file-based.
	 */
	public static final boolean handleDescriptionProjectFileChanged(
			IMFEditorPart editor) {
		IPath newEditorFilePath = null;
		IEditorInput editorInput = editor.getEditorInput();
		if (editorInput instanceof IFileEditorInput) {
			IFile editorFile = ((IFileEditorInput) editorInput).getFile();
			newEditorFilePath = editorFile.getFullPath();
		}
		return MFEditorHelper
				.reopenEditor(
						editor,
						"Project Dependencies Changed",
						"One or more project dependencies has been changed.\nIt is recommended you reopen the current project for the changes to take effect. Would you like to reopen the current project now?",
						newEditorFilePath);
	}

	/**
	 * Resource delta visitor where true descends into children and false prunes them. The
	 * workspace root is always descended; resources outside this listener's project are pruned;
	 * the project node queues Model.wr for refresh when the project is model-file based; file
	 * nodes record editor file edits, .project edits and element file changes; model folders are
	 * descended.
	 */
	public boolean visit(IResourceDelta delta) throws CoreException {
		if (delta != null) {
			int kind = delta.getKind();
			int flags = delta.getFlags();
			// Any delta carrying the MARKERS flag is skipped entirely, even if it also has
			// CONTENT.
			if ((flags & IResourceDelta.MARKERS) != 0)
				return false;
			IResource resource = delta.getResource();
			if (resource == null)
				return false;
			if (resource instanceof IWorkspaceRoot)
				return true;
			IProject prj = resource.getProject();
			// Compared by identity with the listener's project field.
			if (prj != project)
				return false;
			if (resource instanceof IProject) {
				// From here project names the local, the delta's own resource.
				IProject project = (IProject) resource;
				if (CydeRexNatures.isModelFileProjectBased(project)) {
					IFile elementFile = project
							.getFile("Model.wr");
					this.addElementToRefresh(elementFile);
				}
				return true;
			}
			if (resource instanceof IFile) {
				IFile file = (IFile) resource;
				if (file.equals(editorFile)
						&& (flags & IResourceDelta.CONTENT) != 0) {
					setNewEditorFilePath(editorFilePath, delta);
					addElementToRefresh(file);
				}
				// Only the first content change sets the flag; while it stays set the remaining
				// checks are skipped.
				if (!this.descriptionProjectFileChanged
						&& ".project".equals(file.getName())
						&& file.getProject().equals(editorFile.getProject())
						&& (flags & IResourceDelta.CONTENT) != 0) {
					this.descriptionProjectFileChanged = true;
				}
				// Adding, removing or editing an element file updates the editor file path from
				// the delta; only content changes also queue the file for refresh.
				if (MultiFileProjectSaver.isElementFile(file)) {
					if ((kind & IResourceDelta.ADDED) != 0) {
						// force refresh of model description
						setNewEditorFilePath(editorFilePath, delta);
					}
					if ((kind & IResourceDelta.REMOVED) != 0) {
						// force refresh of model description
						setNewEditorFilePath(editorFilePath, delta);
					}
					if ((kind & IResourceDelta.CHANGED) != 0
							&& (flags & IResourceDelta.CONTENT) != 0) {
						// force refresh of model description
						setNewEditorFilePath(editorFilePath, delta);
						addElementToRefresh(file);
					}
				}
				// Files have no children, so the visit stops here.
				return false;
			}
			if (resource instanceof IFolder) {
				IFolder folder = (IFolder) resource;
				if (WRExplorerHelper.isModelDescendant(folder)) {
					if ((kind & IResourceDelta.ADDED) != 0) {
						// force refresh of model description
						setNewEditorFilePath(editorFilePath, delta);
					}
					if ((kind & IResourceDelta.REMOVED) != 0) {
						// force refresh of model description
						setNewEditorFilePath(editorFilePath, delta);
					}
					// Changed model folders other than Model are scanned for element files to
					// refresh; folders outside the model fall through and are pruned.
					if ((kind & IResourceDelta.CHANGED) != 0
							&& !folder.getName().equals("Model")) {
						// search for element files in the folder
						addElementToRefresh(MultiFileProjectSaver
								.findElementFiles(folder));
					}
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Collects the web project's own project plus its referenced projects, or, when references are
	 * null, every open workspace project with one of the six unit or style natures, then saves
	 * their dirty editors through the helper. Returns true without saving when the web project has
	 * no file or project.
	 */
	public static boolean saveDirtyEditors(IWebProject webProject,
			boolean escludeWebProject) {
		IFile projectFile = MFPlugin.getDefault().getFile(webProject);
		if (projectFile == null)
			return true;
		IProject project = projectFile.getProject();
		if (project == null)
			return true;
		Set<IProject> projects = new HashSet<IProject>();
		projects.add(project);
		IProject[] referencedProjects = MFPlugin.getDefault()
				.getReferencedProjects(webProject);
		if (referencedProjects == null) {
			IProject[] wsProjects = ResourcesPlugin.getWorkspace().getRoot()
					.getProjects();
			for (int i = 0; i < wsProjects.length; i++) {
				IProject wsProject = wsProjects[i];
				// Closed projects are skipped before their natures are read.
				if (wsProject != null && wsProjects[i].isOpen()
						&& (ProjectNatures.hasNature(wsProject,
								"com.cyderex.ide.units.wrunitsnature")
								|| ProjectNatures.hasNature(wsProject,
										"com.cyderex.ide.units.webcomponentsnature")
								|| ProjectNatures.hasNature(wsProject,
										"com.cyderex.ide.units.mobilecomponentsnature")
								|| ProjectNatures.hasNature(wsProject,
										"com.cyderex.ide.styles.wrstylenature")
								|| ProjectNatures.hasNature(wsProject,
										"com.cyderex.ide.styles.webstylenature")
								|| ProjectNatures.hasNature(wsProject,
										"com.cyderex.ide.styles.mobilestylenature"))) {
					projects.add(wsProject);
				}
			}
		} else {
			// With references present, the nature scan is skipped and only listed projects are
			// added, besides the web project itself.
			projects.addAll(Arrays.asList(referencedProjects));
		}
		return MFEditorHelper.saveDirtyEditors(projects, escludeWebProject,
				DIRTY_EDITOR_EVALUATOR);
	}

	@Override
	public void activeGraphEditorChanged(final MFGraphEditor graphEditor) {
		super.activeGraphEditorChanged(graphEditor);
		if (graphEditor instanceof LayoutViewerEditor) {

			// Deferred onto the UI thread so it runs after the current editor switch finishes;
			// each link in the chain is null-checked.
			Displays.getDisplay().asyncExec(new Runnable() {

				@Override
				public void run() {
					try {
						IMFSelectionHandler selectionHandler = graphEditor
								.getSelectionHandler();
						if (selectionHandler instanceof LayoutViewerEditorSelectionHandler) {
							LayoutViewerEditorMainPagePart layoutViewerEditorMainPagePart = ((LayoutViewerEditorSelectionHandler) selectionHandler)
									.getLayoutViewerEditorMainPagePart(graphEditor);
							if (layoutViewerEditorMainPagePart != null) {
								LayoutViewerEditorPart layoutViewerEditorPart = layoutViewerEditorMainPagePart
										.getLayoutViewerEditorPart();
								if (layoutViewerEditorPart != null) {
									IGenericPanelLike inputPage = layoutViewerEditorPart
											.getInputPage();
									// A layout part whose input page exists but has no root
									// element is cleared with setNoPage.
									if (inputPage != null
											&& inputPage.getRootElement() == null)
										layoutViewerEditorPart.setNoPage();
								}
							}
						}
					} catch (Throwable t) {
						// Any failure along the chain is logged instead of propagating out of the
						// UI runnable.
						Logs.logError(t, WRUIPlugin.getDefault().getBundle());
					}
				}

			});

		}
	}

}
