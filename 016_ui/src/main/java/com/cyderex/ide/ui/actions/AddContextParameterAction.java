/*
 * Adds a context parameter to the web model of the selected web project or web model.
 * calculateEnabled accepts only those two selections, excludes several project natures and defers
 * to EnterpriseUI. run reads the selection again, resolves the web model and executes an
 * AddContextParameterCommand on the part's command stack.
 */
package com.cyderex.ide.ui.actions;

import com.cyderex.commons.eclipse.core.resources.ProjectNatures;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.MFPlugin;
import com.cyderex.commons.mf.ui.actions.LazySelectionAction;
import com.cyderex.commons.mf.ui.editors.MFGraphEditor;
import com.cyderex.commons.mf.ui.viewers.SelectionHelper;
import com.cyderex.ide.model.IWebModel;
import com.cyderex.ide.model.IWebProject;
import com.cyderex.ide.ui.WebMLImages;
import com.cyderex.ide.ui.commands.AddContextParameterCommand;
import com.cyderex.ide.ui.enterprise.EnterpriseUI;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.gef.commands.CommandStack;
import org.eclipse.ui.IWorkbenchPart;

public class AddContextParameterAction extends LazySelectionAction {

	public AddContextParameterAction(IWorkbenchPart workbenchPart) {
		super(workbenchPart);
		this.setText("Add Context Parameter");
		this.setToolTipText(getText());
		// Context parameter icon with the "new" overlay added.
		setImageDescriptor(WebMLImages.CONTEXT_PARAMETER
				.getDescriptor(null, WebMLImages.NEW_OVR, null, null));
	}
	
	protected final boolean calculateEnabled() {
		IMFElement element = SelectionHelper.getModelElement(getSelection(), true);
		// A null selection fails both instanceof tests, so getRootElement below is never called on
		// null.
		if (!(element instanceof IWebModel)&&!(element instanceof IWebProject))
			return false;
		// project stays null when the root element has no backing file.
		IFile modelFile = MFPlugin.getDefault().getFile(element.getRootElement());
		IProject project = modelFile != null ? modelFile.getProject() : null;
		// Web, mobile, data service and business modeling projects are excluded.
		if(ProjectNatures.hasNature(project, "com.cyderex.ide.WebNature")||ProjectNatures.hasNature(project, "com.cyderex.ide.MobileNature")
				||ProjectNatures.hasNature(project, "com.cyderex.ide.DataServiceNature")|| ProjectNatures.hasNature(project, "com.cyderex.bpm.businessmodelingnature"))
			return false;
		return EnterpriseUI.getDefault().calculateEnabledAction(getClass(),element);
	}

	public void run() {
		IMFElement model = SelectionHelper.getModelElement(getSelection(), true);
		// A project maps to its web model; any other selection is cast to IWebModel, which
		// enablement ensures.
		IWebModel webModel = null;
		if(model instanceof IWebProject)
			webModel = ((IWebProject)model).getWebModel();
		else
			webModel = (IWebModel)model;
		// A project without a web model makes run do nothing.
		if(webModel!=null){
			// The command gets the web model and also the element that was selected.
			AddContextParameterCommand cmd = new AddContextParameterCommand(webModel, model);
			cmd.setEditor((MFGraphEditor) getWorkbenchPart());
			getWorkbenchPart().getAdapter(CommandStack.class)
					.execute(cmd);
		}
	}
}
