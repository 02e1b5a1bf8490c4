/*
 * Base for actions that open a subclass-supplied wizard on the enterprise project owning the
 * selected IWebProject element. calculateEnabled and run share getCurrentEnterpriseProject, so the
 * action is enabled exactly when run can find a project. run initialises the wizard with that
 * project as the selection, fixes the dialog at 450 by 600 pixels centred over the active shell,
 * and logs any failure instead of throwing it.
 */
package com.cyderex.ide.ui.actions;

import com.google.common.base.Preconditions;
import com.cyderex.commons.eclipse.core.resources.ProjectNatures;
import com.cyderex.commons.eclipse.core.runtime.Logs;
import com.cyderex.commons.eclipse.ui.Workbenches;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.MFPlugin;
import com.cyderex.commons.mf.ui.actions.LazySelectionAction;
import com.cyderex.commons.mf.ui.dialogs.MFWizardDialog;
import com.cyderex.commons.mf.ui.viewers.SelectionHelper;
import com.cyderex.ide.model.IWebProject;
import com.cyderex.ide.ui.WRUIPlugin;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.IWorkbenchWizard;
import org.eclipse.ui.PlatformUI;

abstract class AbstractAddEnterpriseProjectAction extends
		LazySelectionAction {

	public AbstractAddEnterpriseProjectAction(IWorkbenchPart part) {
		super(part);
	}

	protected abstract IWorkbenchWizard createWizard();

	protected final boolean calculateEnabled() {
		if (getCurrentEnterpriseProject() != null) {
			return true;
		}
		return false;
	}
	
	/**
	 * Returns null unless the selected element is an IWebProject, its root is stored in a
	 * workspace file, and that file's project has the enterprise nature.
	 */
	private IProject getCurrentEnterpriseProject() {
		IMFElement element = SelectionHelper.getModelElement(getSelection(), true);
		if (!(element instanceof IWebProject)) {
			return null;
		}
		IFile file  = MFPlugin.getDefault().getFile(element.getRootElement());
		if (file == null) {
			return null;
		}
		IProject project = file.getProject();
		if (!ProjectNatures.hasNature(project, "com.cyderex.ide.EnterpriseNature")) {
			return null;
		}
		return project;
	}

	public final void run() {
		try {
			Shell shell = Workbenches.getActiveShell();
			IProject project = getCurrentEnterpriseProject();
			// Throws if the selection no longer yields a project or the subclass returns no
			// wizard; the catch below logs it.
			Preconditions.checkNotNull(project);
			IWorkbenchWizard wizard = createWizard();
			Preconditions.checkNotNull(wizard);
			wizard.init(PlatformUI.getWorkbench(), new StructuredSelection(project));
			WizardDialog dialog = new MFWizardDialog(shell, wizard);
			dialog.create();
			// Clearing the default button keeps Enter from pressing Finish.
			dialog.getShell().setDefaultButton(null);
		    Shell dialogShell = dialog.getShell();
			Point size = new Point(450, 600);
			dialogShell.setSize(size);
			Rectangle parentBounds = shell.getBounds();
			// Centres the dialog over the parent: with parent x 100 and width 1250, x is 100 +
			// (1250 - 450) / 2 = 500. A parent smaller than the dialog gives negative offsets,
			// placing the dialog above or left of the parent's origin.
			dialogShell.setLocation(parentBounds.x + (parentBounds.width-size.x)/2, parentBounds.y + (parentBounds.height-size.y)/2);
			dialog.open();
		} catch (Throwable exception) {
			Logs.logError(exception, exception.getLocalizedMessage(), WRUIPlugin.getDefault().getBundle());
		}
	}
}
