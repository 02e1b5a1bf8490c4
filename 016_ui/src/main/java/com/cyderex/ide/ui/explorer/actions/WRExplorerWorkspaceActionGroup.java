/*
 * Builds the explorer view's context menu and global action handlers from the current selection.
 * makeActions creates each action and registers most of them, plus the menu items of every
 * registered explorer contributor, as selection listeners on the view's selection provider;
 * dispose removes those listeners again. fillContextMenu first rewrites a lone enterprise working
 * set into its project, then feeds that selection to every action and adds only the enabled ones,
 * grouping the tool actions into one submenu. makeActions must run before fillActionBars,
 * fillContextMenu, updateActionBars or getActionById, since all of them read the fields it fills.
 */
package com.cyderex.ide.ui.explorer.actions;

import com.google.common.base.Strings;
import com.cyderex.commons.eclipse.core.resources.ProjectNatures;
import com.cyderex.commons.eclipse.core.resources.Workspaces;
import com.cyderex.commons.mf.ui.MFUIPlugin;
import com.cyderex.commons.mf.ui.contributors.IMFExplorerContributor;
import com.cyderex.commons.mf.ui.contributors.IMFExplorerContributor.MFExplorerMenuContributor;
import com.cyderex.commons.mf.ui.explorer.actions.MFExplorerActionGroup;
import com.cyderex.commons.mf.ui.explorer.actions.MFExplorerRefreshAction;
import com.cyderex.commons.mf.ui.explorer.views.MFExplorerView;
import com.cyderex.ide.core.enterprise.EnterpriseCore;
import com.cyderex.ide.core.enterprise.IEnterpriseProject;
import com.cyderex.ide.ui.WebMLImages;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.eclipse.core.resources.ICommand;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.jface.viewers.ISelectionProvider;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.window.IShellProvider;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IActionBars;
import org.eclipse.ui.IWorkingSet;
import org.eclipse.ui.actions.ActionFactory;
import org.eclipse.ui.actions.CloseResourceAction;
import org.eclipse.ui.actions.OpenResourceAction;
import org.eclipse.ui.ide.IDEActionFactory;

/**
 * Explorer action group for the workspace view. It builds the CydeRex submenu, the refresh, open
 * and close project items and the items from registered explorer contributors, all driven by the
 * current selection.
 */
public class WRExplorerWorkspaceActionGroup extends MFExplorerActionGroup {

	private OpenResourceAction openProjectAction;
	private CloseResourceAction closeProjectAction;
	private MFExplorerRefreshAction refreshAction;
	private WRExplorerMobileBuildImagesAction mobileBuildImagesAction;
	private WRExplorerAddWebContentFolderAction addWebContentFolderAction;
	private WRExplorerAddMobileContentFolderAction addMobileContentFolderAction;
	private WRExplorerEditOutputFileAction editRTXConfigAction;
	private WRExplorerEditOutputFileAction editAppLogConfigAction;
	private WRExplorerReloadWebAppAction reloadWebAppAction;
	private WRExplorerRestartRuntimeAction restartRuntimeAction;
	private WRExplorerReplaceIdAction replaceIdAction;
	private WRExplorerGenerateIntoOutputFolderAction generateIntoOutputFolderAction;
	private DisableNoWorkspaceResourceAction disableNoWorkspaceResourceAction;
	private DisableNoWorkspaceResourceAction enableNoWorkspaceResourceAction;
	private WRExplorerDeleteOutputFolderAction deleteOutputFolderAction;
	private WRExplorerFindUnusedFilesAction findUnusedFilesAction;
	private WRExplorerFindReferencesAction findReferencesAction;
	private WRExplorerMoveToGroovyFolderAction moveToGroovyFolderAction;
	/**
	 * Menu contributors gathered from every registered explorer contributor in makeActions; each
	 * one is a selection listener until dispose removes it and empties this list.
	 */
	private List<MFExplorerMenuContributor> menuContributors;

	public WRExplorerWorkspaceActionGroup(MFExplorerView explorerView) {
		super(explorerView);
	}

	/**
	 * Routes the workbench's global Refresh, Open Project and Close Project commands to this
	 * group's own actions, so those fields must already be set by makeActions.
	 */
	public void fillActionBars(IActionBars actionBars) {
		actionBars.setGlobalActionHandler(ActionFactory.REFRESH.getId(), refreshAction);
		actionBars.setGlobalActionHandler(IDEActionFactory.OPEN_PROJECT.getId(), openProjectAction);
		actionBars.setGlobalActionHandler(IDEActionFactory.CLOSE_PROJECT.getId(), closeProjectAction);
	}

	/** tranform enterprise working set into group project */
	final static IStructuredSelection computeSelection(IStructuredSelection selection) {
		// Only a selection of exactly one element can be rewritten; a null, empty or multi-element
		// selection is returned unchanged.
		if (selection != null && selection.size() == 1) {
			Object obj = selection.getFirstElement();
			if (obj instanceof IWorkingSet) {
				String name = ((IWorkingSet) obj).getName();
				if (!Strings.isNullOrEmpty(name)) {
					// The working set's name is used as a workspace project name, so the rewrite
					// applies only when a project of the same name exists with the enterprise
					// nature.
					IProject project = Workspaces.getRoot().getProject(name);
					// Both checks must hold: the project carries the enterprise nature and the
					// enterprise core resolves it to an IEnterpriseProject; otherwise the working
					// set stays selected as it is.
					if (ProjectNatures.hasNature(project, "com.cyderex.ide.EnterpriseNature")
							&& EnterpriseCore.getDefault().getEPSubProject(project) instanceof IEnterpriseProject) {
						// The selected working set is replaced by its matching project, so the
						// actions below see a project instead of a working set.
						selection = new StructuredSelection(project);
					}
				}
			}
		}
		return selection;
	}

	@Override
	public void fillContextMenu(IMenuManager menuManager) {
		// The menu is built from the rewritten selection, so a selected enterprise working set
		// gets the same items as its project.
		IStructuredSelection selection = computeSelection((IStructuredSelection) getContext().getSelection());
		// Are only projects selected?
		boolean onlyProjectsSelected = true;
		// Are any open projects selected?
		boolean anyOpenProjectSelected = false;
		// Are any closed projects selected?
		boolean anyClosedProjectSelected = false;
		// Are all selected open project also having a builder? (ONLY valid if an
		// open project is selected)
		boolean allOpenProjectsHaveBuilders = true;
		// Scanning stops early once every flag has reached its final value (an open and a closed
		// project seen, a non-project seen, and a project without a builder seen), because later
		// elements can no longer change any flag.
		for (Iterator<?> iter = selection.iterator(); iter.hasNext()
				&& (anyOpenProjectSelected == false || anyClosedProjectSelected == false || allOpenProjectsHaveBuilders
						|| onlyProjectsSelected);) {
			Object resource = iter.next();
			IProject project = null;
			if (resource instanceof IProject) {
				project = (IProject) resource;
			} else if (resource instanceof IAdaptable) {
				// Elements that are not projects but adapt to IProject still count as projects;
				// anything whose adapter returns null clears onlyProjectsSelected.
				project = ((IAdaptable) resource).getAdapter(IProject.class);
			}
			if (project == null) {
				onlyProjectsSelected = false;
			} else {
				if (project.isOpen()) {
					anyOpenProjectSelected = true;
					// hasBuilder is called only on open projects and only until the first open
					// project without a builder is found.
					if (allOpenProjectsHaveBuilders && !hasBuilder(project)) {
						allOpenProjectsHaveBuilders = false;
					}
				} else {
					anyClosedProjectSelected = true;
					// A closed project also clears allOpenProjectsHaveBuilders, since its build
					// spec is not read.
					allOpenProjectsHaveBuilders = false;
				}
			}
		}
		// For example, selecting one open and one closed project sets anyClosedProjectSelected, so
		// Refresh is left out while Open and Close are both added further down.
		if (!anyClosedProjectSelected) {
			// Refresh is offered only when no closed project is selected.
			// Update global refresh action
			refreshAction.selectionChanged(selection);
			if (refreshAction.isEnabled()) {
				menuManager.add(refreshAction);
			}
		}
		// Every tool action is updated with the rewritten selection before its enablement is read
		// below, so no action's enabled state is left over from an earlier selection.
		mobileBuildImagesAction.selectionChanged(selection);
		addWebContentFolderAction.selectionChanged(selection);
		addMobileContentFolderAction.selectionChanged(selection);
		editRTXConfigAction.selectionChanged(selection);
		editAppLogConfigAction.selectionChanged(selection);
		generateIntoOutputFolderAction.selectionChanged(selection);
		deleteOutputFolderAction.selectionChanged(selection);
		findUnusedFilesAction.selectionChanged(selection);
		findReferencesAction.selectionChanged(selection);
		moveToGroovyFolderAction.selectionChanged(selection);
		reloadWebAppAction.selectionChanged(selection);
		restartRuntimeAction.selectionChanged(selection);
		replaceIdAction.selectionChanged(selection);
		for (MFExplorerMenuContributor menuContributor : menuContributors) {
			menuContributor.selectionChanged(selection);
		}
		// The submenu is created only when at least one of its actions is enabled, so an empty
		// submenu never appears.
		if (mobileBuildImagesAction.isEnabled() || addWebContentFolderAction.isEnabled()
				|| addMobileContentFolderAction.isEnabled() || generateIntoOutputFolderAction.isEnabled()
				|| reloadWebAppAction.isEnabled() || restartRuntimeAction.isEnabled() || editRTXConfigAction.isEnabled()
				|| editAppLogConfigAction.isEnabled() || replaceIdAction.isEnabled()
				|| deleteOutputFolderAction.isEnabled() || findReferencesAction.isEnabled()
				|| findUnusedFilesAction.isEnabled() || moveToGroovyFolderAction.isEnabled()) {
			MenuManager submenu = new MenuManager("CydeRex", "org.eclipse.ui.CydeRexSubMenu");
			if (mobileBuildImagesAction.isEnabled()) {
				submenu.add(mobileBuildImagesAction);
			}
			if (addWebContentFolderAction.isEnabled()) {
				submenu.add(addWebContentFolderAction);
			}
			if (addMobileContentFolderAction.isEnabled()) {
				submenu.add(addMobileContentFolderAction);
			}
			if (generateIntoOutputFolderAction.isEnabled()) {
				submenu.add(generateIntoOutputFolderAction);
			}
			if (moveToGroovyFolderAction.isEnabled()) {
				submenu.add(moveToGroovyFolderAction);
			}
			// Separators divide the submenu into groups and are added even when the items on
			// either side are disabled.
			submenu.add(new Separator());
			if (editRTXConfigAction.isEnabled()) {
				submenu.add(editRTXConfigAction);
			}
			if (editAppLogConfigAction.isEnabled()) {
				submenu.add(editAppLogConfigAction);
			}
			submenu.add(new Separator());
			if (reloadWebAppAction.isEnabled()) {
				submenu.add(reloadWebAppAction);
			}
			if (restartRuntimeAction.isEnabled()) {
				submenu.add(restartRuntimeAction);
			}
			submenu.add(new Separator());
			if (deleteOutputFolderAction.isEnabled()) {
				submenu.add(deleteOutputFolderAction);
			}
			submenu.add(new Separator());
			if (findUnusedFilesAction.isEnabled()) {
				submenu.add(findUnusedFilesAction);
			}
			if (findReferencesAction.isEnabled()) {
				submenu.add(findReferencesAction);
			}
			submenu.add(new Separator());
			if (replaceIdAction.isEnabled()) {
				submenu.add(replaceIdAction);
			}
			menuManager.add(submenu);
		}
		// Each contributor may supply its own submenu; a null result means it has nothing for this
		// selection and is skipped.
		for (MFExplorerMenuContributor menuContributor : menuContributors) {
			MenuManager submenu = menuContributor.createSubMenu();
			if (submenu != null) {
				menuManager.add(submenu);
			}
		}
		// Open and Close appear only when every scanned element resolved to a project; one file in
		// the selection hides both, and a mixed open and closed selection shows both.
		if (onlyProjectsSelected) {
			if (anyClosedProjectSelected) {
				openProjectAction.selectionChanged(selection);
				menuManager.add(openProjectAction);
			}
			if (anyOpenProjectSelected) {
				closeProjectAction.selectionChanged(selection);
				menuManager.add(closeProjectAction);
			}
		}
		// These two actions are not selection listeners, so they receive the selection directly
		// here before their enablement is checked.
		disableNoWorkspaceResourceAction.setSelection(selection);
		if (disableNoWorkspaceResourceAction.isEnabled()) {
			menuManager.add(disableNoWorkspaceResourceAction);
		}
		enableNoWorkspaceResourceAction.setSelection(selection);
		if (enableNoWorkspaceResourceAction.isEnabled()) {
			menuManager.add(enableNoWorkspaceResourceAction);
		}
	}

	/**
	 * Reports whether the project's build spec lists at least one builder command.
	 */
	boolean hasBuilder(IProject project) {
		boolean hasBuilder = false;
		try {
			// A CoreException from reading the description is swallowed and leaves the result
			// false.
			ICommand[] commands = project.getDescription().getBuildSpec();
			if (commands.length > 0) {
				hasBuilder = true;
			}
		} catch (CoreException e) {
			// Treated as having no builder.
		}
		return hasBuilder;
	}

	protected void makeActions() {
		// The shell is looked up from the view's site on each call, not captured once when the
		// actions are made.
		IShellProvider shellProvider = new IShellProvider() {
			public Shell getShell() {
				return getExplorerView().getSite().getShell();
			}
		};
		openProjectAction = new OpenResourceAction(shellProvider);
		closeProjectAction = new CloseResourceAction(shellProvider);
		refreshAction = new MFExplorerRefreshAction(getExplorerView());
		// Most actions below listen to the view's selection provider so their enabled state
		// follows the selection; dispose has to remove each of these registrations.
		ISelectionProvider selectionProvider = getExplorerView().getSite().getSelectionProvider();
		selectionProvider.addSelectionChangedListener(refreshAction);
		mobileBuildImagesAction = new WRExplorerMobileBuildImagesAction(getExplorerView().getSite());
		selectionProvider.addSelectionChangedListener(mobileBuildImagesAction);
		addWebContentFolderAction = new WRExplorerAddWebContentFolderAction(getExplorerView().getSite());
		selectionProvider.addSelectionChangedListener(addWebContentFolderAction);
		addMobileContentFolderAction = new WRExplorerAddMobileContentFolderAction(getExplorerView().getSite());
		selectionProvider.addSelectionChangedListener(addMobileContentFolderAction);
		// Both edit actions share one class and differ only by label, image and the output-folder
		// path of the file each one edits.
		editRTXConfigAction = new WRExplorerEditOutputFileAction("Edit RTXConfig.properties",
				WebMLImages.EDIT_RTX_CONFIG.getDescriptor(), "WEB-INF/conf/RTXConfig.properties",
				getExplorerView().getSite());
		selectionProvider.addSelectionChangedListener(editRTXConfigAction);
		editAppLogConfigAction = new WRExplorerEditOutputFileAction("Edit AppLogConfig.properties",
				WebMLImages.EDIT_APP_LOG_CONFIG.getDescriptor(), "WEB-INF/conf/AppLogConfig.properties",
				getExplorerView().getSite());
		selectionProvider.addSelectionChangedListener(editAppLogConfigAction);
		generateIntoOutputFolderAction = new WRExplorerGenerateIntoOutputFolderAction(getExplorerView().getSite());
		selectionProvider.addSelectionChangedListener(generateIntoOutputFolderAction);
		deleteOutputFolderAction = new WRExplorerDeleteOutputFolderAction(getExplorerView().getSite());
		selectionProvider.addSelectionChangedListener(deleteOutputFolderAction);
		findUnusedFilesAction = new WRExplorerFindUnusedFilesAction(getExplorerView().getSite());
		selectionProvider.addSelectionChangedListener(findUnusedFilesAction);
		findReferencesAction = new WRExplorerFindReferencesAction(getExplorerView().getSite());
		selectionProvider.addSelectionChangedListener(findReferencesAction);
		moveToGroovyFolderAction = new WRExplorerMoveToGroovyFolderAction(getExplorerView().getSite());
		selectionProvider.addSelectionChangedListener(moveToGroovyFolderAction);
		reloadWebAppAction = new WRExplorerReloadWebAppAction(getExplorerView().getSite());
		selectionProvider.addSelectionChangedListener(reloadWebAppAction);
		restartRuntimeAction = new WRExplorerRestartRuntimeAction(getExplorerView().getSite());
		selectionProvider.addSelectionChangedListener(restartRuntimeAction);
		replaceIdAction = new WRExplorerReplaceIdAction(getExplorerView().getSite());
		selectionProvider.addSelectionChangedListener(replaceIdAction);
		// The two no-workspace-resource actions share one class and differ only by the boolean
		// flag; they are not registered as selection listeners and get their selection from
		// fillContextMenu.
		disableNoWorkspaceResourceAction = new DisableNoWorkspaceResourceAction(getExplorerView(), true);
		enableNoWorkspaceResourceAction = new DisableNoWorkspaceResourceAction(getExplorerView(), false);
		menuContributors = new ArrayList<>();
		List<IMFExplorerContributor> contributors = MFUIPlugin
				.getMFUIContributorsByType(IMFExplorerContributor.class);
		for (IMFExplorerContributor contributor : contributors) {
			// This local list shadows the field of the same name, which is why the field is
			// written through this.menuContributors below.
			List<MFExplorerMenuContributor> menuContributors = contributor
					.getMenuContributors(getExplorerView().getSite());
			// A contributor that returns null adds no menu items and is skipped.
			if (menuContributors != null) {
				for (MFExplorerMenuContributor menuContributor : menuContributors) {
					selectionProvider.addSelectionChangedListener(menuContributor);
					this.menuContributors.add(menuContributor);
				}
			}
		}
	}

	/**
	 * Refreshes enablement from the view's raw selection; unlike fillContextMenu it does not
	 * rewrite a selected working set, and it leaves out the two no-workspace-resource actions.
	 */
	@Override
	public void updateActionBars() {
		IStructuredSelection selection = (IStructuredSelection) getContext().getSelection();
		mobileBuildImagesAction.selectionChanged(selection);
		addWebContentFolderAction.selectionChanged(selection);
		addMobileContentFolderAction.selectionChanged(selection);
		editRTXConfigAction.selectionChanged(selection);
		editAppLogConfigAction.selectionChanged(selection);
		generateIntoOutputFolderAction.selectionChanged(selection);
		reloadWebAppAction.selectionChanged(selection);
		restartRuntimeAction.selectionChanged(selection);
		replaceIdAction.selectionChanged(selection);
		refreshAction.selectionChanged(selection);
		// The open and close project actions are updated here as well, so the global handlers set
		// in fillActionBars track the selection.
		openProjectAction.selectionChanged(selection);
		closeProjectAction.selectionChanged(selection);
		deleteOutputFolderAction.selectionChanged(selection);
		findUnusedFilesAction.selectionChanged(selection);
		findReferencesAction.selectionChanged(selection);
		moveToGroovyFolderAction.selectionChanged(selection);
		for (MFExplorerMenuContributor menuContributor : menuContributors) {
			menuContributor.selectionChanged(selection);
		}
	}

	@Override
	public void dispose() {
		// Removes the listeners that makeActions registered, so the selection provider keeps no
		// references to the actions after this group is gone.
		ISelectionProvider selectionProvider = getExplorerView().getSite().getSelectionProvider();
		selectionProvider.removeSelectionChangedListener(mobileBuildImagesAction);
		selectionProvider.removeSelectionChangedListener(addWebContentFolderAction);
		selectionProvider.removeSelectionChangedListener(addMobileContentFolderAction);
		selectionProvider.removeSelectionChangedListener(editRTXConfigAction);
		selectionProvider.removeSelectionChangedListener(editAppLogConfigAction);
		selectionProvider.removeSelectionChangedListener(generateIntoOutputFolderAction);
		selectionProvider.removeSelectionChangedListener(reloadWebAppAction);
		selectionProvider.removeSelectionChangedListener(restartRuntimeAction);
		selectionProvider.removeSelectionChangedListener(refreshAction);
		selectionProvider.removeSelectionChangedListener(replaceIdAction);
		selectionProvider.removeSelectionChangedListener(deleteOutputFolderAction);
		selectionProvider.removeSelectionChangedListener(findUnusedFilesAction);
		selectionProvider.removeSelectionChangedListener(findReferencesAction);
		selectionProvider.removeSelectionChangedListener(moveToGroovyFolderAction);
		// Each contributor is unregistered before it is disposed, so no selection event can reach
		// one that is already disposed.
		for (MFExplorerMenuContributor menuContributor : menuContributors) {
			selectionProvider.removeSelectionChangedListener(menuContributor);
			menuContributor.dispose();
		}
		menuContributors.clear();
		disableNoWorkspaceResourceAction.dispose();
		// The no-workspace-resource actions are disposed and their fields cleared, so any later
		// use of this group after dispose will fail on them.
		disableNoWorkspaceResourceAction = null;
		enableNoWorkspaceResourceAction.dispose();
		enableNoWorkspaceResourceAction = null;
		// The superclass cleanup runs last, after this group's own listeners and actions are
		// released.
		super.dispose();
	}

	/**
	 * Only the open and close project actions can be looked up by id; any other id gives null, and
	 * actionId must not be null because equals is called on it.
	 */
	public IAction getActionById(String actionId) {
		if (actionId.equals(openProjectAction.getId())) {
			return openProjectAction;
		}
		if (actionId.equals(closeProjectAction.getId())) {
			return closeProjectAction;
		}
		return null;
	}

}
