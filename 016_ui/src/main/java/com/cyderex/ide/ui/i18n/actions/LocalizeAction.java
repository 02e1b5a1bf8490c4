/*
 * Opens a localization dialog for the selected model element and applies the result through the
 * command stack. The action is enabled only when a model element is selected and its project has
 * none of three excluded natures. Run takes the element and the part's command stack, and the
 * static entry points let other callers run the same flow. The dialog edits a fresh I18NInfo built
 * from the project's locale list, which an UpdateI18NCommand then writes through the stack.
 */
package com.cyderex.ide.ui.i18n.actions;

import com.cyderex.commons.eclipse.core.resources.ProjectNatures;
import com.cyderex.commons.eclipse.ui.Workbenches;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.MFException;
import com.cyderex.commons.mf.MFPlugin;
import com.cyderex.commons.mf.ui.actions.LazySelectionAction;
import com.cyderex.commons.mf.ui.viewers.SelectionHelper;
import com.cyderex.ide.core.enterprise.DocumentUpdaterException;
import com.cyderex.ide.core.enterprise.IncongruousSubProjectDeclarationException;
import com.cyderex.ide.model.IWebMLElement;
import com.cyderex.ide.model.IWebProject;
import com.cyderex.ide.ui.WebMLImages;
import com.cyderex.ide.ui.i18n.commands.UpdateI18NCommand;
import com.cyderex.ide.ui.i18n.dialogs.LocalizeDialog;
import com.cyderex.ide.ui.i18n.model.I18NInfo;

import java.io.IOException;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.gef.commands.CommandStack;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IWorkbenchPart;

public final class LocalizeAction extends LazySelectionAction {

	public LocalizeAction(IWorkbenchPart part) {
		super(part);
		setText("Localize");
		setDescription(getText());
		setImageDescriptor(WebMLImages.I18N.getDescriptor());
	}

	protected final boolean calculateEnabled() {
		IMFElement model = SelectionHelper.getModelElement(getSelection(), true);
		if (model == null) {
			return false;
		}
		return computeCalculateEnabled(model);
	}

	/**
	 * A null model gives a null file and project, which are passed to hasNature as they are. Any
	 * of the three natures disables the action; otherwise it is enabled.
	 */
	public static boolean computeCalculateEnabled(IMFElement model) {
		IFile file = model != null ? MFPlugin.getDefault().getFile(model.getRootElement()) : null;
		IProject project = file != null ? file.getProject() : null; 
		if(ProjectNatures.hasNature(project, "com.cyderex.ide.DataServiceNature")) {
			return false;
		}
		if(ProjectNatures.hasNature(project, "com.cyderex.ide.WebNature")) {
			return false;
		}
		if(ProjectNatures.hasNature(project, "com.cyderex.bpm.businessmodelingnature")) {
			return false;
		}
		return true;
	}
	
	public void run() {
		// The selected model element is cast to IWebMLElement, so any other element type fails
		// here.
		IWebMLElement elem = (IWebMLElement)SelectionHelper.getModelElement(getSelection(), true);
		CommandStack cmdStack = getWorkbenchPart().getAdapter(CommandStack.class);
		localizeElement(elem, cmdStack);
	}
	
	public static final void localizeElement(IWebMLElement elem, CommandStack cmdStack) {
		try {
			doLocalizeElement(elem, cmdStack);
		} catch (Throwable exception) {
			// Any failure, checked or not, is rethrown unchecked with the element in the message.
			throw new RuntimeException("Cannot localize element:\n" + elem, exception);
		}
	}
	
	private static final void doLocalizeElement(IWebMLElement elem, CommandStack cmdStack) throws MFException, CoreException, IOException, IncongruousSubProjectDeclarationException, DocumentUpdaterException {
		// Returns quietly when there is no element to localize or no stack to run the command on.
		if(elem == null || cmdStack == null) {
			return;
		}
		Shell shell = Workbenches.getActiveShell();
		IWebProject webProject = elem.getWebProject();
		I18NInfo newI18N = new I18NInfo(webProject, webProject.getWebModel().getLocaleList());
		LocalizeDialog dialog = new LocalizeDialog(newI18N, elem, shell);
		if(dialog.open() == LocalizeDialog.OK) {
			UpdateI18NCommand cmd = new UpdateI18NCommand(webProject, newI18N);
			// The command is executed only if it reports it can run. A cancelled dialog changes
			// nothing.
			if(cmd.canExecute()) {
				cmdStack.execute(cmd);
			}
		}
	}

}
