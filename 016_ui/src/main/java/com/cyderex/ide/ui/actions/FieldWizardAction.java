/*
 * Opens the field wizard for one selected form component in a WEB_OLD components project.
 * Enablement and run both use getSelectedUnit, so the wizard can only be reached when the
 * selection is a single edit part whose model is an IViewComponent named "Form" or "MultipleForm"
 * in such a project. The wizard dialog is built on the UI thread with help attached and no default
 * button.
 */
package com.cyderex.ide.ui.actions;

import com.cyderex.commons.mf.MFPlugin;
import com.cyderex.commons.mf.ui.actions.PluginSelectionAction;
import com.cyderex.ide.components.core.ComponentsProjectType;
import com.cyderex.ide.model.IViewComponent;
import com.cyderex.ide.ui.wizards.FieldWizard;

import java.util.List;

import org.eclipse.gef.EditPart;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.PlatformUI;

public class FieldWizardAction extends PluginSelectionAction {
	@Override
	public String getModelId() {
		return "webml";
	}

	public void run() {
		final Display display = PlatformUI.getWorkbench().getDisplay();
		// The dialog is built in a later UI event turn, and getSelectedUnit is evaluated then, so
		// the wizard receives the selection current at that moment.
		display.asyncExec(new Runnable() {
			public void run() {
				FieldWizard wizard = new FieldWizard();
				IStructuredSelection selection = new StructuredSelection(
						getSelectedUnit());
				wizard.init(PlatformUI.getWorkbench(), selection);
				Shell parent = display.getActiveShell();
				WizardDialog dialog = new WizardDialog(parent, wizard) {
					@Override
					protected void configureShell(Shell newShell) {
						super.configureShell(newShell);
						PlatformUI
								.getWorkbench()
								.getHelpSystem()
								.setHelp(newShell,
										"com.cyderex.ide.ui.FieldWizardDialog");
					}

					// Forcing defaultButton to false here, and clearing the shell default after
					// create, means pressing Enter triggers no wizard button.
					protected Button createButton(Composite parent, int id, String label, boolean defaultButton) {
						return super.createButton(parent, id, label, false);
					}
				};
				// create must run before getShell, which returns null until the shell exists.
				dialog.setMinimumPageSize(500, 400);
				dialog.create();
				dialog.getShell().setDefaultButton(null);
				dialog.open();
			}
		});
	}

	protected boolean calculateEnabled() {
		if (getSelectedUnit() != null) {
			return true;
		}
		return false;
	}

	/**
	 * Returns null for an empty or multi-element selection, a selection that is not an edit part,
	 * a model other than IViewComponent, a project type other than WEB_OLD, or any other qualified
	 * name.
	 */
	private IViewComponent getSelectedUnit() {
		List<?> selection = getSelectedObjects();
		if (!selection.isEmpty() && selection.size() <= 1
				&& selection.get(0) instanceof EditPart) {
			final Object element = ((EditPart) selection.get(0)).getModel();
			if (element instanceof IViewComponent) {
				ComponentsProjectType projectType = ComponentsProjectType
						.getSupportedType(MFPlugin.getDefault().getFile(
								((IViewComponent) element).getRootElement())
								.getProject());
				
				if(projectType != ComponentsProjectType.WEB_OLD){
					return null;
				}
				
				IViewComponent viewComponent = (IViewComponent) element;
				String qualifiedName = viewComponent.getQualifiedName();
				if (qualifiedName.equals("Form")
						|| qualifiedName.equals("MultipleForm")) {
					return viewComponent;
				}
			}
			return null;
		}
		return null;
	}
}
