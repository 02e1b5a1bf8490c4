package com.cyderex.ide.debug.ui.launcher;

import static com.cyderex.ide.debug.core.WebDebugLaunchConfigurations.Constants.WEB_PROJECT;

import com.cyderex.commons.eclipse.core.runtime.Logs;
import com.cyderex.commons.eclipse.ui.Workbenches;
import com.cyderex.commons.eclipse.ui.widgets.Displays;
import com.cyderex.ide.debug.core.WebDebugConstants;
import com.cyderex.ide.debug.core.WebDebugLaunchConfigurations;
import com.cyderex.ide.debug.ui.WebDebugUI;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.debug.core.ILaunchConfigurationType;
import org.eclipse.debug.core.ILaunchConfigurationWorkingCopy;
import org.eclipse.debug.core.ILaunchManager;
import org.eclipse.debug.ui.DebugUITools;
import org.eclipse.debug.ui.ILaunchShortcut;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IFileEditorInput;

/**
 * Debugs the web application of the selected project (or of the model open in the editor) with
 * the project's web debug launch configuration, creating one with the project's defaults when
 * there is none.
 */
public final class WebDebugLaunchShortcut implements ILaunchShortcut {

	public void launch(ISelection selection, String mode) {
		IResource resource = null;
		if (selection instanceof IStructuredSelection) {
			Object element = ((IStructuredSelection) selection).getFirstElement();
			if (element instanceof IResource) {
				resource = (IResource) element;
			} else if (element instanceof IAdaptable) {
				resource = ((IAdaptable) element).getAdapter(IResource.class);
			}
		}
		launch(resource != null ? resource.getProject() : null, mode);
	}

	public void launch(IEditorPart editor, String mode) {
		IEditorInput input = editor != null ? editor.getEditorInput() : null;
		IFile file = input instanceof IFileEditorInput ? ((IFileEditorInput) input).getFile() : null;
		launch(file != null ? file.getProject() : null, mode);
	}

	private static void launch(IProject project, String mode) {
		if (project == null || !project.isAccessible()
				|| !WebDebugConstants.SUPPORTED_PROJECT_NATURES_PREDICATE.apply(project)) {
			MessageDialog.openError(Workbenches.getActiveShell(), "Web Debug",
					"Select a web project to debug.");
			return;
		}
		try {
			DebugUITools.launch(getLaunchConfiguration(project), mode);
		} catch (CoreException e) {
			Logs.logError(e, e.getLocalizedMessage(), WebDebugUI.getDefault().getBundle());
			MessageDialog.openError(Workbenches.getActiveShell(), "Web Debug", e.getLocalizedMessage());
		}
	}

	/**
	 * Starts debugging the project of the model file; used to reconnect after the web container
	 * restarted, from any thread. Failures are logged, never thrown, so the caller may retry.
	 */
	public static void launchDebug(final IFile modelFile) {
		try {
			final ILaunchConfiguration configuration = getLaunchConfiguration(modelFile.getProject());
			Displays.getDisplay().syncExec(new Runnable() {

				public void run() {
					DebugUITools.launch(configuration, ILaunchManager.DEBUG_MODE);
				}
			});
		} catch (Throwable e) {
			Logs.logError(e, e.getLocalizedMessage(), WebDebugUI.getDefault().getBundle());
		}
	}

	/**
	 * The first web debug configuration naming the project, or a new saved one with the defaults
	 * of the Connect tab (host and application name computed from the project at launch).
	 */
	static ILaunchConfiguration getLaunchConfiguration(IProject project) throws CoreException {
		ILaunchManager manager = DebugPlugin.getDefault().getLaunchManager();
		ILaunchConfigurationType type = manager
				.getLaunchConfigurationType(WebDebugLaunchConfigurations.ID_WEB_LAUNCH_CONFIGURATION_TYPE);
		for (ILaunchConfiguration configuration : manager.getLaunchConfigurations(type)) {
			if (project.getName().equals(configuration.getAttribute(WEB_PROJECT.key, ""))) {
				return configuration;
			}
		}
		ILaunchConfigurationWorkingCopy workingCopy = type.newInstance(null,
				manager.generateLaunchConfigurationName(project.getName()));
		WebDebugMainTab.applyDefaults(workingCopy);
		workingCopy.setAttribute(WEB_PROJECT.key, project.getName());
		return workingCopy.doSave();
	}
}
