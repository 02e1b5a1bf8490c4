/*
 * Contributes an action that adds a running profile through an undoable command. calculateEnabled
 * accepts only a selected web project or running-profiles element, turns the action off for
 * projects with any of four listed natures, and otherwise leaves the decision to EnterpriseUI. run
 * then builds an AddRunningProfileCommand on the model root and executes it on the part's command
 * stack.
 */
package com.cyderex.ide.ui.actions;

import com.cyderex.commons.eclipse.core.resources.ProjectNatures;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.MFPlugin;
import com.cyderex.commons.mf.ui.actions.LazySelectionAction;
import com.cyderex.commons.mf.ui.editors.MFGraphEditor;
import com.cyderex.commons.mf.ui.viewers.SelectionHelper;
import com.cyderex.ide.model.IRunningProfiles;
import com.cyderex.ide.model.IWebProject;
import com.cyderex.ide.ui.WebMLImages;
import com.cyderex.ide.ui.commands.AddRunningProfileCommand;
import com.cyderex.ide.ui.enterprise.EnterpriseUI;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.gef.commands.CommandStack;
import org.eclipse.ui.IWorkbenchPart;

public class AddRunningProfileAction extends LazySelectionAction {

	public AddRunningProfileAction(IWorkbenchPart part) {
		super(part);
		setText("Add Running Profile");
		setToolTipText(getText());
		setImageDescriptor(WebMLImages.ADD_RUNNING_PROFILE.getDescriptor());
	}

	/**
	 * The checks run in order: the element type first, then the project natures taken from the
	 * file that holds the model root, and EnterpriseUI last. If the root has no file, the project
	 * is null and is still passed to hasNature.
	 */
	protected final boolean calculateEnabled() {
		IMFElement selectedElement = SelectionHelper.getModelElement(getSelection(), true);
		if (!(selectedElement instanceof IWebProject || selectedElement instanceof IRunningProfiles))
			return false;
		IFile modelFile = MFPlugin.getDefault().getFile(selectedElement.getRootElement());
		IProject project = modelFile != null ? modelFile.getProject() : null;
		if (ProjectNatures.hasNature(project, "com.cyderex.ide.WebNature")
				|| ProjectNatures.hasNature(project, "com.cyderex.ide.MobileNature")
            || ProjectNatures.hasNature(project, "com.cyderex.ide.DataServiceNature")
            || ProjectNatures.hasNature(project, "com.cyderex.bpm.businessmodelingnature")) {
			return false;
		}
		return EnterpriseUI.getDefault().calculateEnabledAction(getClass(), selectedElement);
	}

	public void run() {
		IMFElement selectedElement = SelectionHelper.getModelElement(getSelection(), true);
		// Casts the root of the selected element to IWebProject and the part to MFGraphEditor;
		// either cast throws if the model or part is of another type.
		AddRunningProfileCommand cmd = new AddRunningProfileCommand((IWebProject)selectedElement.getRootElement());
		cmd.setEditor((MFGraphEditor) getWorkbenchPart());
		// Running the command through the part's CommandStack, rather than calling it directly,
		// puts the addition on the editor's undo/redo history.
		getWorkbenchPart().getAdapter(CommandStack.class).execute(cmd);
	}
}
