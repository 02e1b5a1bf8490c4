/*
 * Static helpers that fill the build pulldown menus used by the toolbar, graph and contextual
 * launch actions. doFillMenu(Menu) fills the menu for the current editing project, then, unless
 * that project has the mobile nature, adds a separator and the cloud services view action.
 * doFillMenu(Menu, IProject) lists the project's launch configurations of each type that supports
 * the "cyderexBuild" mode, sorted by name, followed by a separator and the "Build
 * Configurations..." action. Type ids per mode are looked up once and cached in a static map. The
 * dialog action opens the model's local deploy launch file if it exists and otherwise opens the
 * launch configuration editor.
 */
package com.cyderex.ide.deploy.ui.actions;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.cyderex.commons.eclipse.core.resources.ProjectNatures;
import com.cyderex.commons.eclipse.core.runtime.Logs;
import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.commons.mf.MFPlugin;
import com.cyderex.eclipse.cloud.ui.views.CloudServicesView;
import com.cyderex.ide.deploy.core.DeployConstants;
import com.cyderex.ide.deploy.core.DeployCore;
import com.cyderex.ide.deploy.ui.DeployUI;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.debug.core.ILaunchConfigurationType;
import org.eclipse.debug.internal.ui.actions.LaunchConfigurationAction;
import org.eclipse.debug.ui.DebugUITools;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.ActionContributionItem;
import org.eclipse.jface.action.IAction;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;

final class LaunchActionHelper {

	/**
	 * Cache of launch configuration type ids per launch mode, filled on first request by
	 * getAvailableTypeIds and never cleared here, so the type list for a mode is computed only
	 * once.
	 */
	private static final Map<String, String[]> AVAILABLE_TYPE_IDS_BY_MODE_IDS = Maps
			.newHashMap();

	private LaunchActionHelper() {
		super();
	}

	static final void addSeparator(Menu menu) {
		new MenuItem(menu, SWT.SEPARATOR);
	}

	/**
	 * Add the given action to the menu.
	 * 
	 * @param menu
	 *            the menu in which to add the action
	 * @param action
	 *            the action to add. Must not be <code>null</code>.
	 */
	static void addToMenu(Menu menu, IAction action) {
		Preconditions.checkNotNull(action);
		Preconditions.checkNotNull(menu);

		StringBuffer label = new StringBuffer();
		String name = action.getText();
		label.append(name);
		action.setText(label.toString());

		ActionContributionItem item = new ActionContributionItem(action);
		// Index -1 appends the item after any existing ones.
		item.fill(menu, -1);
	}

	static String[] getAvailableTypeIds(String modeId) {
		String[] typeIds = AVAILABLE_TYPE_IDS_BY_MODE_IDS.get(modeId);
		if (typeIds == null) {
			// An empty result array is cached as well; only a missing entry triggers a scan of all
			// launch configuration types.
			typeIds = Preconditions.checkNotNull(computeAvailableTypeIds(modeId));
			AVAILABLE_TYPE_IDS_BY_MODE_IDS.put(modeId, typeIds);
		}

		return typeIds;
	}

	private static String[] computeAvailableTypeIds(String modeId) {
		// A null or empty mode id fails here with IllegalArgumentException.
		Preconditions.checkArgument(!Strings.isNullOrEmpty(modeId));

		List<String> list = Lists.newArrayList();

		for (ILaunchConfigurationType type : DebugPlugin.getDefault().getLaunchManager()
				.getLaunchConfigurationTypes()) {
			if (type.supportsMode(modeId)) {
				String typeId = type.getIdentifier();

				// Keeps each type id once, in the order the launch manager returns them.
				if (!list.contains(typeId)) {
					list.add(typeId);
				}
			}
		}

		return list.toArray(new String[0]);
	}

	static void doFillMenu(Menu menu) {
		doFillMenu(menu, DeployUI.getCurrentEditingProject());

		// Mobile projects stop after the configuration list and the dialog entry.
		if (ProjectNatures.hasNature(DeployUI.getCurrentEditingProject(),
				"com.cyderex.ide.MobileNature")) {
			/** mobile projects get no cloud services menu option */
			return;
		}

		// The separator is added only when something comes before it, so the menu never starts
		// with one.
		if (menu.getItemCount() > 0) {
			addSeparator(menu);
		}

		addToMenu(menu, CloudServicesView.OPEN_CLOUD_SERVICES_VIEW_ACTION);
	}

	/**
	 * Fills the given menu with the build launch configurations of the given project.
	 * 
	 */
	static void doFillMenu(Menu menu, IProject project) {
		/*
		 * only for an existing and open project
		 */
		if (project != null && project.isAccessible()) {
			// get all the launch configurations for that resource
			// then put them into the menu

			/** sort by name */
			List<ILaunchConfiguration> configurations = Lists.newArrayList(DeployCore
					.getLaunchConfigurations(project, getAvailableTypeIds("cyderexBuild")));

			// Sorts by name ignoring case, so "alpha", "Beta", "gamma" keep that order instead of
			// the capitalised name coming first.
			Collections.sort(configurations, new Comparator<ILaunchConfiguration>() {
				@Override
				public int compare(ILaunchConfiguration o1, ILaunchConfiguration o2) {
					return o1.getName().compareToIgnoreCase(o2.getName());
				}

			});

			// Numbers the entries 1, 2, 3 and so on in sorted order, passing each number to its
			// LaunchConfigurationAction.
			int accelerator = 1;
			for (ILaunchConfiguration config : configurations) {
				IAction launchConfigurationAction = new LaunchConfigurationAction(config,
						"cyderexBuild", config.getName(),
						DebugUITools.getDefaultImageDescriptor(config), accelerator++);
				addToMenu(menu, launchConfigurationAction);
			}

		}

		// With no project, a closed project or no configurations, the menu can still be empty
		// here; then only the dialog entry is added, with no separator.
		if (menu.getItemCount() > 0) {
			addSeparator(menu);
		}

		// add the configuration dialog launcher at the bottom
		IAction openLaunchConfigurationsDialogAction = null;
		// If creating the dialog action fails, the error is logged and the menu is left without
		// that entry.
		try {
			openLaunchConfigurationsDialogAction = createOpenLaunchConfigurationsDialogAction(project);
		} catch (Exception e) {
			Logs.logError(e, DeployUI.getDefault().getBundle());
		}
		if (openLaunchConfigurationsDialogAction != null) {
			addToMenu(menu, openLaunchConfigurationsDialogAction);
		}
	}

	static IAction createOpenLaunchConfigurationsDialogAction(final IProject project) {
		return new Action("Build Configurations...") {

			@Override
			public void run() {
				try {

					IFile configurationFile = null;

					// The local deploy lookup is skipped for a missing, closed or mobile project,
					// which then goes straight to the configuration editor.
					if (project != null && project.isAccessible()
							&& !ProjectNatures.hasNature(project, "com.cyderex.ide.MobileNature")) {
						/** first look up the local deploy configuration of the model */
						IMFRootElement model = MFPlugin.getDefault().getModel(
								project.getFile("Model.wr"));

						if (model != null) {
							// The @localDeploy value names the launch file: a value of "local"
							// looks for local.launch in the DEPLOY mode archive folder.
							String currentValue = model.valueOf("@localDeploy");

							IFolder folder = project
									.getFolder(DeployConstants.LaunchMode.DEPLOY.archiveFolderName);
							configurationFile = folder.getFile(currentValue + ".launch");

							// A name with no matching file falls back to the editor, as does a
							// model that cannot be loaded.
							if (!configurationFile.exists()) {
								configurationFile = null;
							}
						}
					}

					if (configurationFile != null) {
						DeployUI.runDefaultOpenAction(configurationFile);
					} else {
						// The editor opens with no configuration preselected, for the project and
						// the type id that the core reports as supported by it.
						DeployUI.editLaunchConfiguration(null, project, DeployCore.getDefault()
								.getSupportedTypeIdByProject(project));
					}

				} catch (Throwable exception) {
					Logs.logError(exception, exception.getLocalizedMessage(), DeployUI.getDefault()
							.getBundle());
				}
			}

		};
	}

}
