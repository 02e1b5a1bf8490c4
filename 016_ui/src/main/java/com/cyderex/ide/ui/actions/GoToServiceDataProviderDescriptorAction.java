/*
 * Opens the validation-rule editors for the validation containers behind the selected edit parts,
 * one editor per distinct rule. Rules are gathered from the selection, filtered to the components
 * projects available to the selection's web project, and opened in name order. Rules that fail to
 * open are collected and reported together in one dialog after the loop.
 */
package com.cyderex.ide.ui.actions;

import com.google.common.base.Preconditions;
import com.cyderex.commons.eclipse.core.runtime.Logs;
import com.cyderex.commons.eclipse.osgi.Bundles;
import com.cyderex.commons.eclipse.ui.Workbenches;
import com.cyderex.commons.eclipse.ui.editors.EditorInputs;
import com.cyderex.commons.eclipse.ui.editors.Editors;
import com.cyderex.commons.mf.MFException;
import com.cyderex.commons.mf.MFPlugin;
import com.cyderex.commons.mf.ui.actions.LazySelectionAction;
import com.cyderex.commons.mf.ui.dialogs.ExceptionDialog;
import com.cyderex.ide.components.core.ComponentsCore;
import com.cyderex.ide.components.core.IComponentsProject;
import com.cyderex.ide.components.core.model.validation.IValidationContainer;
import com.cyderex.ide.components.core.model.validation.IValidationRule;
import com.cyderex.ide.components.ui.ComponentsUI;
import com.cyderex.ide.components.ui.editors.validation.ValidationRuleEditor;
import com.cyderex.ide.core.VRuleHelper;
import com.cyderex.ide.model.ISubVRulesContainer;
import com.cyderex.ide.model.IWebMLElement;
import com.cyderex.ide.model.IWebProject;
import com.cyderex.ide.ui.WRUIPlugin;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.Path;
import org.eclipse.gef.EditPart;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.ide.IGotoMarker;
import org.eclipse.ui.part.FileEditorInput;

public class GoToServiceDataProviderDescriptorAction extends LazySelectionAction {

	/**
	 * While true, getSelectedValidationRules returns null, which disables the action and makes run
	 * do nothing.
	 */
	private boolean DISABLE = false;

	public GoToServiceDataProviderDescriptorAction(IWorkbenchPart part) {
		super(part);
	}

	@Override
	public void run() {

		// Recomputed here rather than cached, so the rules reflect the selection at run time.
		Set<IValidationRule> set = getSelectedValidationRules();
		if (set == null || set.isEmpty()) {
			return;
		}

		// Order by name
		List<IValidationRule> validationRules = new ArrayList<IValidationRule>(set);
		Collections.sort(validationRules, new Comparator<IValidationRule>() {
			@Override
			public int compare(IValidationRule o1, IValidationRule o2) {
				return o1.getName().compareTo(o2.getName());
			}
		});

		List<String> failedNames = new ArrayList<String>();
		for (IValidationRule validationRule : validationRules) {
			if (validationRule == null) {
				continue;
			}

			try {
				IEditorInput editorInput = null;

				// The editor input comes from the rule's workspace folder first, and otherwise
				// from its bundle entry. With neither, the rule is skipped and no failure is
				// recorded.
				if (validationRule.getWorkspaceFolder() != null) {
					editorInput = new FileEditorInput(validationRule.getWorkspaceFolder().getFile("ValidationRule.xml"));
				} else if (validationRule.getBundleEntry() != null) {
					editorInput = EditorInputs.bundleEntryStorageEditorInput(validationRule.getBundleEntry().append(
							new Path("ValidationRule.xml")));
				}

				if (editorInput != null) {
					try {
						// The third argument activates the opened editor.
						IEditorPart editor = Workbenches.getActivePage().openEditor(editorInput,
								Editors.getId(ValidationRuleEditor.class), true);

						// Moves the editor to the rule's marker when the editor supports it. A
						// CoreException here is only logged and does not count as a failure.
						if (editor instanceof IGotoMarker) {
							try {
								((IGotoMarker) editor).gotoMarker(ComponentsCore.getDefault().newGotoMarker(validationRule));
							} catch (CoreException e) {
								Logs.logError(e, null, ComponentsUI.getDefault().getBundle());
							}
						}

					} catch (PartInitException e) {
						// An editor that cannot open is logged and its name is added to
						// failedNames.
						Logs.logError(e, null, Bundles.getDeclaringBundle(getClass()));
						failedNames.add(validationRule.getName());
					}

				}
			} catch (Throwable e) {
				Logs.logError(e, e.getLocalizedMessage(), WRUIPlugin.getDefault().getBundle());
				failedNames.add(validationRule.getName());
			}
		}
		// For example, if rules A and B fail, one dialog reads "Unable to open the validation
		// rule(s) of A, B".
		if (!failedNames.isEmpty()) {
			ExceptionDialog.openException(Workbenches.getActiveShell(), "Open Validation Rule Error",
					"Unable to open the validation rule(s) of " + StringUtils.join(failedNames, ", "), new MFException());
		}
	}

	/**
	 * Enabled only when the selection yields at least one rule.
	 */
	@Override
	protected boolean calculateEnabled() {
		Set<IValidationRule> set = getSelectedValidationRules();
		if (set == null || set.isEmpty()) {
			return false;
		}
		return true;
	}

	/**
	 * Returns null when the action is disabled, the selection is empty, or no web project is
	 * found; otherwise it returns a set that may be empty. Each ISubVRulesContainer model is
	 * resolved to its validation container in the project, and only rules whose project is in the
	 * available components projects are kept. The HashSet removes duplicates when several edit
	 * parts lead to the same rule.
	 */
	protected final Set<IValidationRule> getSelectedValidationRules() {
		if (DISABLE) {
			return null;
		} else {
			List<?> selection = getSelectedObjects();
			if (selection == null || selection.isEmpty()) {
				return null;
			}

			IWebProject webProject = null;

			// The web project comes from the first selected item only. Every selected element is
			// then resolved against that project.
			Object firstModel = ((EditPart) selection.iterator().next()).getModel();

			if (firstModel instanceof IWebMLElement) {
				webProject = ((IWebMLElement) firstModel).getWebProject();
			}

			if (webProject == null) {
				return null;
			}

			// Throws NullPointerException when the web project's file has no project.
			IProject project = Preconditions.checkNotNull(MFPlugin.getDefault().getFile(webProject).getProject());
			List<IComponentsProject> pluginProjects = GoToValidationRuleAction.getAvailabelComponentsProjects(webProject);

			Set<IValidationRule> set = new HashSet<IValidationRule>();

			for (Object obj : selection) {
				if (obj instanceof EditPart) {
					EditPart editPart = (EditPart) obj;

					Object element = editPart.getModel();

					if (element instanceof ISubVRulesContainer) {
						IValidationContainer validationContainer = VRuleHelper.getValidationContainer(
								(ISubVRulesContainer) element, project);
						if (validationContainer != null) {
							IValidationRule validationRule = validationContainer.getValidationRule();

							// Rules from components projects that are not available to this web
							// project are dropped.
							if (pluginProjects.contains(validationRule.getProject())) {
								set.add(validationRule);
							}
						}
					}
				}
			}
			return set;
		}
	}
}
