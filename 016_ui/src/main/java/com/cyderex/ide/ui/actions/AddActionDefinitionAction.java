/*
 * Adds an action definition to the selected element through one of two flows. Enablement is
 * delegated to a simple definition action built over the same part, which is given the current
 * selection before each check. When run, projects without the business modeling nature use that
 * simple action directly; projects that have the nature open a wizard tied to the graph editor's
 * multi-editor.
 */
package com.cyderex.ide.ui.actions;

import com.cyderex.commons.eclipse.core.resources.ProjectNatures;
import com.cyderex.commons.eclipse.core.runtime.Logs;
import com.cyderex.commons.eclipse.ui.Workbenches;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.MFPlugin;
import com.cyderex.commons.mf.ui.actions.LazySelectionAction;
import com.cyderex.commons.mf.ui.editors.MFGraphEditor;
import com.cyderex.commons.mf.ui.editors.MFMultiEditor;
import com.cyderex.commons.mf.ui.viewers.SelectionHelper;
import com.cyderex.ide.ui.WRUIPlugin;
import com.cyderex.ide.ui.wizards.NewActionDefinitionWizard;

import org.eclipse.core.resources.IProject;
import org.eclipse.jface.wizard.IWizard;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.ui.IWorkbenchPart;

public final class AddActionDefinitionAction extends LazySelectionAction {

	/**
	 * Gets this action's selection before each enablement check, so its run acts on the same
	 * selection.
	 */
	private final AddSimpleActionDefinitionAction simpleAction;
	
	public AddActionDefinitionAction(IWorkbenchPart part) {
		super(part);
		simpleAction = new AddSimpleActionDefinitionAction(part);
	}
	
	@Override
	protected boolean calculateEnabled() {
		simpleAction.setSelection(getSelection());
		return simpleAction.isEnabled();
	}
	
	@Override
	public void run() {
		try {
			IMFElement parent = SelectionHelper.getModelElement(
					getSelection(), false);
			IProject project = MFPlugin.getDefault().getFile(
					parent.getRootElement()).getProject();
			// The nature id is matched exactly; only projects that have it get the wizard.
			if (!ProjectNatures.hasNature(project, "com.cyderex.bpm.businessmodelingnature")) {
				simpleAction.run();
				return;
			}
        	MFMultiEditor multiEditor = ((MFGraphEditor) getWorkbenchPart()).getMultiEditor();
        	IWizard wizard = new NewActionDefinitionWizard(parent, multiEditor);
			WizardDialog dialog = new WizardDialog(Workbenches.getActiveShell(), wizard);
			// create builds the dialog's controls before open shows it; open blocks until the
			// wizard is closed.
			dialog.create();
			dialog.open();
        } catch (Exception exception) {
            Logs.logError(exception, WRUIPlugin.getDefault().getBundle());
        }
	}
}
