/*
 * Converts each project in the current selection in turn and stops at the first one that run
 * reports as not converted. getSelectedProjects maps selected resources, or adaptables to
 * resources, to their distinct projects. run looks up the converter for a project and converts it
 * with a ConverterHandler, which sends progress messages and exceptions to the plug-in log. On
 * success it opens the results, and the handler is disposed whatever the outcome.
 */
package com.cyderex.ide.ui.handlers;

import com.cyderex.commons.eclipse.core.runtime.Logs;
import com.cyderex.commons.eclipse.ui.Workbenches;
import com.cyderex.ide.model.transform.webml2ifml.AbstractWebML2IFMLProjectConverterHandler;
import com.cyderex.ide.ui.WRUIPlugin;
import com.cyderex.ide.ui.projectconverters.ProjectConverters;
import com.cyderex.ide.ui.projectconverters.ProjectConverters.IProjectConverter;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.handlers.HandlerUtil;

/**
 * Converts the selected projects of earlier versions with the converter of their nature (see
 * {@link ProjectConverters}) and opens each result. The conversion log goes to the error log.
 */
public class ConvertProjectsHandler extends AbstractHandler {

	@Override
	public Object execute(ExecutionEvent event) {
		Shell shell = HandlerUtil.getActiveShell(event);
		// Falls back to the workbench's active shell when the event carries none.
		if (shell == null) {
			shell = Workbenches.getActiveShell();
		}
		for (IProject project : getSelectedProjects(HandlerUtil.getCurrentSelection(event))) {
			// Later projects are skipped: selecting A, B and C with B failing converts A and
			// leaves C untouched.
			if (!run(shell, project)) {
				break;
			}
		}
		return null;
	}

	/** Converts one project; returns whether it was converted. Failures are shown and logged. */
	public static boolean run(Shell shell, IProject project) {
		// A null, closed or missing project counts as not converted, which also stops execute.
		if (project == null || !project.isAccessible()) {
			return false;
		}
		IProjectConverter converter;
		try {
			converter = ProjectConverters.getProjectConverterFor(project);
		} catch (NullPointerException e) {
			MessageDialog.openError(shell, "Convert Projects", "The project " + project.getName() //$NON-NLS-1$
					+ " cannot be converted: its kind is not supported."); //$NON-NLS-1$
			return false;
		}
		ConverterHandler handler = new ConverterHandler(project);
		try {
			boolean converted = converter.convert(project, handler, shell, false);
			// When convert returns false, no results are opened and false reaches the caller.
			if (converted) {
				converter.openConvertionResults(project, handler);
			}
			return converted;
		} catch (InterruptedException e) {
			return false;
		} catch (Throwable e) {
			// The wrapped exception is unwrapped, so the log and the dialog show the real cause.
			Throwable cause = e instanceof InvocationTargetException ? ((InvocationTargetException) e).getTargetException() : e;
			Logs.logError(cause, "Conversion of " + project.getName() + " failed", WRUIPlugin.getDefault().getBundle()); //$NON-NLS-1$ //$NON-NLS-2$
			MessageDialog.openError(shell, "Convert Projects", "The conversion of " + project.getName() + " failed: " //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
					+ cause.getLocalizedMessage());
			return false;
		} finally {
			// Runs on every path once the handler exists, including the successful return.
			handler.dispose();
		}
	}

	private static List<IProject> getSelectedProjects(ISelection selection) {
		List<IProject> projects = new ArrayList<IProject>();
		if (selection instanceof IStructuredSelection) {
			for (Object o : ((IStructuredSelection) selection).toList()) {
				// Objects that are neither resources nor adapt to one give null and are skipped.
				IResource resource = o instanceof IResource ? (IResource) o
						: o instanceof IAdaptable ? ((IAdaptable) o).getAdapter(IResource.class) : null;
				// Each project is kept once, in order of first appearance, however many of its
				// resources are selected.
				if (resource != null && !projects.contains(resource.getProject())) {
					projects.add(resource.getProject());
				}
			}
		}
		return projects;
	}

	/** Logs the conversion of one project in the plug-in's log. */
	private static final class ConverterHandler extends AbstractWebML2IFMLProjectConverterHandler {
		/**
		 * Captured once, so every logged message carries the project name.
		 */
		private final String projectName;

		ConverterHandler(IProject project) {
			this.projectName = project.getName();
		}

		@Override
		public void handleException(Throwable exc) {
			Logs.logError(exc, WRUIPlugin.getDefault().getBundle());
		}

		@Override
		public void doLogMessage(String message) {
			// Each message becomes an INFO status of the form "name: message".
			WRUIPlugin.getDefault().getLog().log(new Status(IStatus.INFO, WRUIPlugin.PLUGIN_ID, projectName + ": " + message)); //$NON-NLS-1$
		}
	}
}
