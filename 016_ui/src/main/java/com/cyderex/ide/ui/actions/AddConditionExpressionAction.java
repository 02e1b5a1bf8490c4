/*
 * Adds an activation condition expression to the selected model element. calculateEnabled resolves
 * the target (a selected web project stands for its web model), requires an
 * IConditionExpressionHolder, allows only top-level panels, excludes several project natures and
 * finally defers to EnterpriseUI. The resolved target is cached in element, and run reads it to
 * execute an AddGenericElementCommand on the part's command stack.
 */
package com.cyderex.ide.ui.actions;

import com.cyderex.commons.eclipse.core.resources.ProjectNatures;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.MFPlugin;
import com.cyderex.commons.mf.ui.editors.MFGraphEditor;
import com.cyderex.commons.mf.ui.viewers.SelectionHelper;
import com.cyderex.ide.core.WebModelHelper;
import com.cyderex.ide.model.IConditionExpression;
import com.cyderex.ide.model.IConditionExpressionHolder;
import com.cyderex.ide.model.IPanel;
import com.cyderex.ide.model.IWebProject;
import com.cyderex.ide.ui.commands.AddGenericElementCommand;
import com.cyderex.ide.ui.editors.DefinitionsEditorSelectionHandler;
import com.cyderex.ide.ui.enterprise.EnterpriseUI;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.gef.commands.CommandStack;
import org.eclipse.ui.IWorkbenchPart;

public class AddConditionExpressionAction extends AbstractGridAction {

	/**
	 * Target found by the last enablement check and used by run.
	 */
	private IMFElement element;

	public AddConditionExpressionAction(IWorkbenchPart workbenchPart) {
		super(workbenchPart);
	}

	/* (non-Javadoc)
	 * @see com.cyderex.commons.mf.ui.actions.LazySelectionAction#calculateEnabled()
	 */
	protected final boolean calculateEnabled() {
		// Disabled while a module definition container is the root model.
		if(DefinitionsEditorSelectionHandler.isModuleDefinitionContainerAsRootModel())
		return false;		 
		// Reset so a failed check below never leaves a previous selection's element behind.
		element = null;
		IMFElement model = SelectionHelper.getModelElement(getSelection(), true);
		if (model == null)
			return false;
		// A selected project is redirected to its web model, which is what receives the
		// expression.
		if (model instanceof IWebProject)
			element = ((IWebProject) model).getWebModel();
		else
			element = model;
		if (!(element instanceof IConditionExpressionHolder))
			return false;
		if (element instanceof IPanel)
			// Consider only top level generic panel like.
			// Intercept also content-pages because they are children of pages
			// which are not inherit from generic panel-like element.
			if (element != WebModelHelper.getTopLevelGenericPanelLikeIncludingContentPage(element))
				return false;
		// project stays null when the root element has no backing file.
		IFile modelFile = MFPlugin.getDefault().getFile(element.getRootElement());
		IProject project = modelFile != null ? modelFile.getProject() : null;
		// Web, mobile, data service and business modeling projects are all excluded.
		if(ProjectNatures.hasNature(project, "com.cyderex.ide.WebNature")||ProjectNatures.hasNature(project, "com.cyderex.ide.MobileNature")
				||ProjectNatures.hasNature(project, "com.cyderex.ide.DataServiceNature")|| ProjectNatures.hasNature(project, "com.cyderex.bpm.businessmodelingnature"))
			return false;
		return EnterpriseUI.getDefault().calculateEnabledAction(getClass(), element);
	}

	/* (non-Javadoc)
	 * @see com.cyderex.commons.mf.ui.actions.AbstractActionDelegate#run()
	 */
	public void run() {
		// Nothing happens unless the last enablement check resolved a target.
		if (element == null)
			return;
		AddGenericElementCommand cmd = new AddGenericElementCommand(element, IConditionExpression.class) {
			// Names count up from the given index, for example index 2 gives "ActivationExpression
			// 2".
			protected String generateName(IMFElement newElement, int index) {
				return new StringBuilder("ActivationExpression ").append(index).toString();
			}
		};
		// Graph editors are bound to the command directly; other parts go through
		// updateEditPartViewer from AbstractGridAction.
		if (getWorkbenchPart() instanceof MFGraphEditor)
			cmd.setEditor((MFGraphEditor) getWorkbenchPart());
		else
			updateEditPartViewer(cmd);
		getWorkbenchPart().getAdapter(CommandStack.class).execute(cmd);
	}
}
