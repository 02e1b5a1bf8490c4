/*
 * Adds a variable to the selected variable holder, from either a graph editor or a grid view.
 * Enablement rejects module definition roots, projects with the mobile nature, and nested panels.
 * run executes an AddGenericElementCommand for IVariable whose generated name is the new element's
 * final id.
 */
package com.cyderex.ide.ui.actions;

import com.cyderex.commons.eclipse.core.resources.ProjectNatures;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.MFPlugin;
import com.cyderex.commons.mf.ui.editors.MFGraphEditor;
import com.cyderex.commons.mf.ui.viewers.SelectionHelper;
import com.cyderex.ide.core.WebModelHelper;
import com.cyderex.ide.model.IPanel;
import com.cyderex.ide.model.IVariable;
import com.cyderex.ide.model.IVariableHolder;
import com.cyderex.ide.ui.WebMLImages;
import com.cyderex.ide.ui.commands.AddGenericElementCommand;
import com.cyderex.ide.ui.editors.DefinitionsEditorSelectionHandler;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.gef.commands.CommandStack;
import org.eclipse.ui.IWorkbenchPart;

public final class AddVariableAction extends AbstractGridAction {

	public AddVariableAction(IWorkbenchPart part ) {
		super(part);
		setText("Add Variable");
		setToolTipText(getText());
		setImageDescriptor(WebMLImages.VARIABLE.getDescriptor());
	}

	@Override
	protected final boolean calculateEnabled() {
		if (DefinitionsEditorSelectionHandler.isModuleDefinitionContainerAsRootModel()) {
			return false;
		}
		final IMFElement modelElement = SelectionHelper.getModelElement(getSelection(), true);
		if (modelElement == null) {
			return false;
		}
		if (!(modelElement instanceof IVariableHolder)) {
			return false;
		}
		
		final IFile modelFile = MFPlugin.getDefault().getFile(modelElement.getRootElement());
		// When the model file cannot be resolved, the project is null and is passed as such to the
		// nature check.
		final IProject rootProject = (modelFile != null ? modelFile.getProject() : null);
		if (ProjectNatures.hasNature(rootProject, "com.cyderex.ide.MobileNature")) {
			return false;
		}
		
		// A panel qualifies only when it is its own top-level generic panel (content pages
		// included), so nested panels get no variables.
		if ((modelElement instanceof IPanel)
			&& ((modelElement != WebModelHelper.getTopLevelGenericPanelLikeIncludingContentPage( modelElement ))) ) {
			return false;
		}
		return true;
	}

	public void run() {
		final IMFElement modelElement = SelectionHelper.getModelElement(getSelection(), true);
		final AddGenericElementCommand cmd = new AddGenericElementCommand(modelElement, IVariable.class ) {
			@Override
			protected String generateName(IMFElement newElement, int suggestionIndex) {
				return newElement.getFinalId();
			}
		};
		// Outside a graph editor, the inherited grid helper wires the command to the edit part
		// viewer instead.
		if(getWorkbenchPart() instanceof MFGraphEditor ) {
			cmd.setEditor((MFGraphEditor) getWorkbenchPart());			
		}
		else {
			updateEditPartViewer( cmd );
		}
		final CommandStack commandStack = getWorkbenchPart().getAdapter( CommandStack.class );
		commandStack.execute( cmd );
	}

}
