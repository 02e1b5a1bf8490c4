/*
 * Adds a subtype to a selected domain model through an undoable AddSubTypeCommand.
 * calculateEnabled accepts only an IDomainModel, excludes projects with the web or mobile nature,
 * and lets EnterpriseUI decide the rest. run casts the selection back to IDomainModel and executes
 * the command on the editor's command stack.
 */
package com.cyderex.ide.ui.actions;

import com.cyderex.commons.eclipse.core.resources.ProjectNatures;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.MFPlugin;
import com.cyderex.commons.mf.ui.actions.LazySelectionAction;
import com.cyderex.commons.mf.ui.editors.MFGraphEditor;
import com.cyderex.commons.mf.ui.viewers.SelectionHelper;
import com.cyderex.ide.model.IDomainModel;
import com.cyderex.ide.ui.WebMLImages;
import com.cyderex.ide.ui.commands.AddSubTypeCommand;
import com.cyderex.ide.ui.enterprise.EnterpriseUI;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.gef.commands.CommandStack;
import org.eclipse.ui.IWorkbenchPart;

public final class AddSubTypeAction extends LazySelectionAction {

	public AddSubTypeAction(IWorkbenchPart part) {
		super(part);
		setText("Add Subtype");
		setToolTipText(getText());
		setImageDescriptor(WebMLImages.SUB_TYPE.getDescriptor());
	}

	protected final boolean calculateEnabled() {
		IMFElement element = SelectionHelper.getModelElement(getSelection(), true);
		if (!(element instanceof IDomainModel))
			return false;

		// The project comes from the file that holds the model root; with no file it is null and
		// is still passed to the nature checks.
		IFile modelFile = MFPlugin.getDefault().getFile(element.getRootElement());
		IProject project = modelFile != null ? modelFile.getProject() : null;
		if (ProjectNatures.hasNature(project, "com.cyderex.ide.WebNature"))
			return false;
		if (ProjectNatures.hasNature(project, "com.cyderex.ide.MobileNature"))
			return false;
		return EnterpriseUI.getDefault().calculateEnabledAction(getClass(), element);
	}

	public void run() {
		// The cast depends on the selection still being a domain model, as calculateEnabled
		// requires.
		IDomainModel dataModel = (IDomainModel) SelectionHelper.getModelElement(getSelection(), true);

		AddSubTypeCommand cmd = new AddSubTypeCommand(dataModel);
		// Assumes the workbench part is an MFGraphEditor; the cast throws otherwise.
		cmd.setEditor((MFGraphEditor) getWorkbenchPart());
		getWorkbenchPart().getAdapter(CommandStack.class).execute(cmd);
	}
}
