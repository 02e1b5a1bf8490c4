/*
 * Offers "Add Database" for one selected model element. The action is disabled in projects with
 * the web or mobile nature and whenever the enterprise UI vetoes it. The constructor flag decides
 * which element type must be selected. run always adds the database to the domain model of the
 * root web project, using a command executed on the workbench part's command stack.
 */
package com.cyderex.ide.ui.actions;

import com.cyderex.commons.eclipse.core.resources.ProjectNatures;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.MFPlugin;
import com.cyderex.commons.mf.ui.actions.LazySelectionAction;
import com.cyderex.commons.mf.ui.editors.MFGraphEditor;
import com.cyderex.commons.mf.ui.viewers.SelectionHelper;
import com.cyderex.ide.model.IDomainModel;
import com.cyderex.ide.model.IServiceDataProviders;
import com.cyderex.ide.model.IWebProject;
import com.cyderex.ide.ui.WebMLImages;
import com.cyderex.ide.ui.commands.AddDatabaseCommand;
import com.cyderex.ide.ui.enterprise.EnterpriseUI;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.gef.commands.CommandStack;
import org.eclipse.ui.IWorkbenchPart;

public abstract class AbstractAddDatabaseAction extends LazySelectionAction {
	
	/**
	 * When true, the selection must be an IServiceDataProviders element; when false, it must be an
	 * IDomainModel.
	 */
	private boolean inWebProjectOutline;

	public AbstractAddDatabaseAction(IWorkbenchPart part, boolean inWebProjectOutline) {
		super(part);
		this.inWebProjectOutline = inWebProjectOutline;
		setText("Add Database");
		setToolTipText(getText());
		setImageDescriptor(WebMLImages.DB.getDescriptor(null, WebMLImages.NEW_OVR, null, null));
	}

	protected final boolean calculateEnabled() {
		IMFElement selectedElement = SelectionHelper.getModelElement(getSelection(), true);
		if (selectedElement == null) {
			return false;
		}
		// project stays null when the root element has no workspace file.
		IFile modelFile = MFPlugin.getDefault().getFile(selectedElement.getRootElement());
		IProject project = null;
		if (modelFile != null) {
			project = modelFile.getProject();
		}
		if (ProjectNatures.hasNature(project, "com.cyderex.ide.WebNature")) {
			return false;
		}
		if (ProjectNatures.hasNature(project, "com.cyderex.ide.MobileNature")) {
			return false;
		}
		// The enterprise check is keyed by the runtime class, so each concrete subclass can be
		// enabled or vetoed separately.
		if (!EnterpriseUI.getDefault().calculateEnabledAction(getClass(), selectedElement)) {
			return false;
		}
		
		if (inWebProjectOutline) {
			return selectedElement instanceof IServiceDataProviders;
		} else {
			return selectedElement instanceof IDomainModel;
		}
	}

	/**
	 * Whatever element was selected, the command targets the root IWebProject's domain model. The
	 * code casts the root to IWebProject and the part to MFGraphEditor, and relies on
	 * calculateEnabled having found a selected element.
	 */
	public void run() {
		IMFElement selectedElement = SelectionHelper.getModelElement(getSelection(), true);
		IDomainModel domainModel = ((IWebProject)selectedElement.getRootElement()).getDomainModel();
		AddDatabaseCommand cmd = createCommand(domainModel);
		cmd.setEditor((MFGraphEditor)getWorkbenchPart());
		getWorkbenchPart().getAdapter(CommandStack.class).execute(cmd);
	}

	/**
	 * Hook that lets subclasses supply a different AddDatabaseCommand for the same domain model.
	 */
	protected AddDatabaseCommand createCommand(IDomainModel domainModel) {
		return new AddDatabaseCommand(domainModel);
	}
}
