/*
 * Provides a pull-down toolbar action whose entries are SubGenerationAction instances. On each
 * selection change, every entry receives the active part and the new selection, and the first
 * enabled entry becomes the top action that a plain click runs. SubGenerationAction resolves the
 * selected model elements, with a fallback to the active graph editor's selection, and caches the
 * project in calculateEnabled. It leaves the final enablement decision to doCalculateEnabled. Its
 * run checks preconditions on the UI thread, then doRun generates with the configured phases under
 * a progress dialog.
 */
package com.cyderex.ide.deploy.ui.generator.actions;

import com.google.common.collect.Lists;
import com.cyderex.commons.eclipse.core.runtime.Logs;
import com.cyderex.commons.eclipse.ui.Workbenches;
import com.cyderex.commons.eclipse.ui.widgets.Displays;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.commons.mf.MFPlugin;
import com.cyderex.commons.mf.ui.MFUIPlugin;
import com.cyderex.commons.mf.ui.actions.AbstractDropDownAction;
import com.cyderex.commons.mf.ui.actions.MFSelectionAction;
import com.cyderex.commons.mf.ui.editors.MFGraphEditor;
import com.cyderex.commons.mf.ui.viewers.SelectionHelper;
import com.cyderex.ide.deploy.core.DeployHelper;
import com.cyderex.ide.deploy.core.DeployPreChecker;
import com.cyderex.ide.deploy.core.GenerationPhase;
import com.cyderex.ide.deploy.ui.DeployUI;
import com.cyderex.ide.model.IWebProject;

import java.lang.reflect.InvocationTargetException;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.dialogs.ProgressMonitorDialog;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.IWorkbenchPartSite;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.IWorkbenchWindowPulldownDelegate2;

public abstract class AbstractGenerationDropDownAction extends AbstractDropDownAction implements IWorkbenchWindowPulldownDelegate2 {

	AbstractGenerationDropDownAction() {
	}

	@Override
	public void init(IWorkbenchWindow window) {

	}

	@Override
	public void run(IAction action) {
		// The top action is null when no entry was enabled at the last selection change; then
		// nothing runs and only an error is logged.
		if (getTopAction() != null) {
			getTopAction().run();
		} else {
			Logs.logError("Cannot execute " + this);
		}
	}

	@Override
	public void selectionChanged(IAction action, ISelection selection) {
		IAction newTopAction = null;
		// Every contributed action must be a SubGenerationAction for these casts to succeed.
		for (IAction act : getActions()) {
			((SubGenerationAction) act).setWorkbenchPart(Workbenches.getActivePart());
			((SubGenerationAction) act).setSelection(selection);
			// The order of getActions sets priority: the first enabled entry wins, and later
			// enabled ones are only updated.
			if (newTopAction == null && act.isEnabled()) {
				newTopAction = act;
			}
		}
		// The top action is replaced only when it differs, which includes switching to null when
		// nothing is enabled.
		if (getTopAction() == null || getTopAction() != newTopAction) {
			setTopAction(newTopAction);
		}
	}

	public static abstract class SubGenerationAction extends MFSelectionAction {

		/**
		 * Set by calculateEnabled and read by run and doRun for the precondition check and
		 * generation.
		 */
		private IProject project;
		private List<GenerationPhase> phases;

		public SubGenerationAction() {
			super(null);
		}

		public SubGenerationAction(IWorkbenchPart part) {
			super(part);
		}

		@Override
		public final void setWorkbenchPart(IWorkbenchPart part) {
			super.setWorkbenchPart(part);
		}

		protected final void setPhases(List<GenerationPhase> phases) {
			this.phases = phases;
		}

		protected final List<IMFElement> getSelectedElements() {
			try {
				ISelection selection = getSelection();

				// Without a selection provider, the stored selection may not reflect the graph
				// editor, so the selection is taken from there instead.
				if (getSelectionProvider() == null) {
					IEditorPart activeEditor = Workbenches.getActiveEditor();
					// Only an active editor other than this part, with one of the two editor ids,
					// switches the selection to the active graph editor's viewer.
					if (activeEditor != getWorkbenchPart() && activeEditor != null) {
						IWorkbenchPartSite site = activeEditor.getSite();
						String id = (site != null) ? site.getId() : null;
						if ("com.cyderex.ide.ui.editors.WebProjectEditor".equals(id)
								|| "com.cyderex.bpm.ui.editors.BPMProjectEditor".equals(id)) {
							MFGraphEditor graphEditor = MFUIPlugin.getActiveGraphEditor();
							if (graphEditor != null) {
								selection = graphEditor.getGraphicalViewer().getSelection();
							}
						}
					}
				}
				return SelectionHelper.getModelElements(selection, true);
			} catch (Throwable t) {
				Logs.logError(t, DeployUI.getDefault().getBundle());
				// Any Throwable yields an empty list, which disables the action and makes run stop
				// early.
				return Collections.emptyList();
			}
		}

		protected final boolean calculateEnabled() {
			// Cleared so a stale project is not kept when there is no element or no model file.
			project = null;

			List<IMFElement> elements = getSelectedElements();
			IMFElement element = (elements != null && !elements.isEmpty()) ? elements.get(0) : null;
			if (element == null) {
				return false;
			}
			IMFRootElement rootElement = element.getRootElement();
			IFile modelFile = MFPlugin.getDefault().getFile(rootElement);
			if (modelFile == null) {
				return false;
			}
			project = modelFile.getProject();

			// Subclasses decide using the resolved project, the root and the full element list.
			return doCalculateEnabled(project, rootElement, elements);
		}

		protected abstract boolean doCalculateEnabled(IProject project, IMFRootElement rootElement, List<IMFElement> elements);

		protected final IProject getProject() {
			return project;
		}

		@Override
		public final void setSelection(ISelection selection) {
			super.setSelection(selection);
		}

		public void run() {
			final List<IMFElement> selectedElements = Lists.newArrayList();
			final boolean[] goOn = new boolean[1];
			Displays.getDisplay().syncExec(new Runnable() {

				public void run() {
					try {
						List<IMFElement> list = getSelectedElements();

						// Reset on each run so a failed check leaves it false.
						goOn[0] = false;
						if (!list.isEmpty() && list.get(0).getRootElement() instanceof IWebProject) {
							IWebProject webProject = (IWebProject) list.get(0).getRootElement();
							goOn[0] = DeployPreChecker.checkDeployPreconditions(project, webProject, false);
						}

						if (goOn[0]) {
							if (list != null && !list.isEmpty() && list.get(0).getRootElement() instanceof IWebProject) {
								// Elements are copied out of the Runnable only when the
								// precondition check passed.
								selectedElements.addAll(list);
							}
						}
						// Also false when nothing was copied, so an empty selection never reaches
						// doRun.
						goOn[0] &= !selectedElements.isEmpty();

					} catch (Exception e) {
						Logs.logError(e, e.getLocalizedMessage(), DeployUI.getDefault().getBundle());
					}
				}
			});
			if (!goOn[0] || selectedElements.isEmpty()) {
				return;
			}

			// The first element's root serves as the web project for the whole selection.
			IWebProject webProject = (IWebProject) selectedElements.get(0).getRootElement();
			doRun(webProject, selectedElements);
		}

		/**
		 * Overridable. The default builds an operation calling generate with the phases, shows it
		 * asynchronously in a cancellable progress dialog, and only logs failures.
		 */
		protected void doRun(final IWebProject webProject, final Collection<IMFElement> selectedElements) {
			final IRunnableWithProgress op = new IRunnableWithProgress() {
				public void run(IProgressMonitor monitor) throws InvocationTargetException, InterruptedException {
					try {
						DeployHelper.generate(project, webProject, new HashSet(selectedElements), phases, monitor);
					} catch (Exception e) {
						Logs.logError(e, e.getLocalizedMessage(), DeployUI.getDefault().getBundle());
					}
				}
			};
			Displays.getDisplay().asyncExec(new Runnable() {
				@Override
				public void run() {
					try {
						new ProgressMonitorDialog(Workbenches.getActiveShell()).run(true, true, op);
					} catch (Exception e) {
						Logs.logError(e, e.getLocalizedMessage(), DeployUI.getDefault().getBundle());
					}
				}
			});
		}

		@Override
		public String toString() {
			// Appends the label text so the log message in run(IAction) identifies the entry.
			return super.toString() + "[" + getText() + "]";
		}

	}

}
