/*
 * Builds the generate drop-down menu with two entries: one generates the current selection and one
 * generates the whole project. Both are SubGenerationAction instances whose enablement rejects
 * mobile projects and otherwise depends on local deploy support. Their refresh methods update the
 * label and icon for the selected project. The selection entry hands a business process project
 * root to doRun together with its web project, and otherwise uses the inherited run. The full
 * entry runs DeployHelper.generate on the web project inside a progress dialog scheduled on the UI
 * thread.
 */
package com.cyderex.ide.deploy.ui.generator.actions;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.cyderex.commons.eclipse.core.resources.ProjectNatures;
import com.cyderex.commons.eclipse.core.runtime.Logs;
import com.cyderex.commons.eclipse.ui.Workbenches;
import com.cyderex.commons.eclipse.ui.widgets.Displays;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.commons.mf.MFPlugin;
import com.cyderex.commons.mf.ui.actions.MFSelectionAction;
import com.cyderex.commons.mf.ui.viewers.SelectionHelper;
import com.cyderex.commons.startup.ConfigurationOptionsHelper;
import com.cyderex.ide.core.CydeRexNatures;
import com.cyderex.ide.deploy.core.DeployHelper;
import com.cyderex.ide.deploy.core.GenerationPhase;
import com.cyderex.ide.deploy.ui.DeployUI;
import com.cyderex.ide.deploy.ui.graphics.DeployImage;
import com.cyderex.ide.model.IWebProject;

import java.lang.reflect.InvocationTargetException;
import java.util.List;
import java.util.Set;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.dialogs.ProgressMonitorDialog;
import org.eclipse.jface.operation.IRunnableWithProgress;

public class GenerateDropDownAction extends AbstractGenerationDropDownAction {

	@Override
	protected List<IAction> createActions() {
		List<IAction> actions = Lists.newArrayList();
		SubGenerationAction generateSelectedElementsAction = new SubGenerationAction() {
			@Override
			protected boolean doCalculateEnabled(IProject project,
					IMFRootElement element, List<IMFElement> selection) {
				// Mobile projects never offer local generation.
				if (ProjectNatures.hasNature(project,
						"com.cyderex.ide.MobileNature"))
					return false;
				// In a business modeling project the selection entry is disabled when the selected
				// element belongs to the webml model.
				if ("webml".equals(element.getModelId()) && ProjectNatures
						.hasNature(project, "com.cyderex.bpm.businessmodelingnature"))
					return false;
				return ConfigurationOptionsHelper.supportLocalDeploy();
			}

			@Override
			protected void refresh() {
				super.refresh();
				IProject prj = getProject();
				List<IMFElement> elements = getSelectedElements();
				IMFElement firstElement = (elements != null && !elements.isEmpty()) ? elements
						.get(0)
						: null;
				// The label reads Generate Selected Process only when the project has the business
				// modeling nature and the first selected element comes from a bpm model; an empty
				// selection falls back to Generate Selection.
				if (ProjectNatures.hasNature(prj,
						"com.cyderex.bpm.businessmodelingnature") && firstElement != null && "bpm".equals(firstElement.getModelId()))
					setText("Generate Selected Process");
				else
					setText("Generate Selection");
				setToolTipText(getText());
			}

			@Override
			public void run() {
				List<IMFElement> list = getSelectedElements();
				if (list == null || list.isEmpty()) {
					return;
				}
				IMFRootElement rootElement = list.iterator().next()
						.getRootElement();
				// A BPMProject root is generated together with its web project, so the set passed
				// to doRun holds both; if no web project can be retrieved, nothing runs.
				if ("BPMProject".equals(rootElement.getQualifiedName())) {
					IWebProject webProject = AbstractGenerationAction.retrieveModelAndSaveAllEditors(rootElement);
					if(webProject != null) {
						Set<IMFElement> elements = Sets.newHashSet();
						elements.add(webProject);
						elements.add(rootElement);
						doRun(webProject, elements);
					}
				} else {
					// Any other root goes through the inherited selection-based generation.
					super.run();	
				}
			}
		};
		generateSelectedElementsAction.setPhases(GenerationPhase
				.toList(GenerationPhase.ALL));
		generateSelectedElementsAction
				.setImageDescriptor(DeployImage.GEN_SELECTION_TOOL
						.getDescriptor());
		actions.add(generateSelectedElementsAction);
		actions.add(createGenerateFullWebProjectAction());
		return actions;
	}

	/**
	 * @return instance of {@link MFSelectionAction} that generates the whole
	 *         parent project
	 */
	public static final MFSelectionAction createGenerateFullWebProjectAction() {
		// The phases are computed once and shared by setPhases below and the generation runnable,
		// so both use the same ALL_FULL list.
		final List<GenerationPhase> phases = GenerationPhase
				.toList(GenerationPhase.ALL_FULL);
		SubGenerationAction generateWebProjectAction = new SubGenerationAction() {
			@Override
			protected boolean doCalculateEnabled(IProject project,
					IMFRootElement element, List<IMFElement> selection) {
				if (ProjectNatures.hasNature(project,
						"com.cyderex.ide.MobileNature"))
					return false;
				return ConfigurationOptionsHelper.supportLocalDeploy();
			}

			@Override
			protected void refresh() {
				super.refresh();
				IProject prj = getProject();
				// Enterprise projects get their own icon, and the label appends the project's
				// nature label to Generate Full.
				if (ProjectNatures.hasNature(prj,
						"com.cyderex.ide.EnterpriseNature")) {
					setImageDescriptor(DeployImage.GEN_WHOLE_EP_FULL_TOOL
							.getDescriptor());
				} else {
					setImageDescriptor(DeployImage.GEN_FULL_TOOL
							.getDescriptor());
				}
				setText(new StringBuilder().append("Generate Full ").append(
						CydeRexNatures.getProjectNatureLabel(prj)).toString());
				setToolTipText(getText());
			}

			@Override
			public void run() {
				// get the first selected element
				List<IMFElement> elements = SelectionHelper.getModelElements(
						getSelection(), true);
				if (elements == null || elements.isEmpty())
					return;

				IMFRootElement rootElement = elements.iterator().next()
						.getRootElement();

				final IWebProject webProject = AbstractGenerationAction.retrieveModelAndSaveAllEditors(rootElement);
				if (webProject == null)
					return;

				// The target project is the one that holds the root's model file.
				final IProject project = MFPlugin.getDefault().getFile(
						rootElement).getProject();

				final IRunnableWithProgress op = new IRunnableWithProgress() {
					public void run(IProgressMonitor monitor)
							throws InvocationTargetException,
							InterruptedException {
						try {
							// Unlike the selection entry, this set contains the web project alone.
							Set<IMFElement> elements = Sets.newHashSet();
							elements.add(webProject);
							DeployHelper.generate(project, webProject,
									elements, phases, monitor);
						} catch (final Exception ex) {
							Logs.logError(ex, ex.getLocalizedMessage(),
									DeployUI.getDefault().getBundle());
						}
					}
				};

				// The progress dialog is opened later on the UI thread; run(true, true, op) runs
				// the work outside the UI thread and lets the user cancel it.
				Displays.getDisplay().asyncExec(new Runnable() {
					@Override
					public void run() {
						try {
							new ProgressMonitorDialog(Workbenches
									.getActiveShell()).run(true, true, op);
						} catch (final Exception ex) {
							Logs.logError(ex, ex.getLocalizedMessage(),
									DeployUI.getDefault().getBundle());
						}
					}
				});
			}
		};
		generateWebProjectAction.setPhases(phases);
		return generateWebProjectAction;
	}
}
