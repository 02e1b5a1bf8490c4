/*
 * Delete action for a definitions graph editor. Before the confirmation message is built, it scans
 * the selected model elements and all their descendants for hidden elements. These are action
 * definitions when the editor's element is an IModuleDefinitionsBag, and module definitions
 * otherwise. The message text itself always comes from ConfirmDeleteAction.
 */
package com.cyderex.ide.ui.actions;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.ui.actions.ConfirmDeleteAction;
import com.cyderex.commons.mf.ui.editors.MFGraphEditor;
import com.cyderex.commons.mf.ui.viewers.SelectionHelper;
import com.cyderex.commons.startup.commons.MFDebugHelper;
import com.cyderex.ide.model.IActionDefinition;
import com.cyderex.ide.model.IDefinitionsBag;
import com.cyderex.ide.model.IModuleDefinition;
import com.cyderex.ide.model.IModuleDefinitionsBag;

import java.util.List;

import org.eclipse.gef.EditPartViewer;
import org.eclipse.gef.commands.Command;
import org.eclipse.jface.viewers.StructuredSelection;

public final class DefinitionsEditorConfirmDeleteAction extends
		ConfirmDeleteAction {

	public DefinitionsEditorConfirmDeleteAction(MFGraphEditor graphEditor,
			EditPartViewer viewer) {
		super(graphEditor, viewer);
	}

	@Override
	protected MFGraphEditor getWorkbenchPart() {
		// Narrowing the part to MFGraphEditor makes getGraphEditorElement available. The cast
		// assumes the constructor was given such an editor.
		return (MFGraphEditor) super.getWorkbenchPart();
	}

	@Override
	public Command createDeleteCommand(List objects) {
		Command cmd= super.createDeleteCommand(objects);
		return cmd;
	}

	@Override
	protected String getConfirmMessage(List<?> selectedObjects) {
		if (selectedObjects != null && !selectedObjects.isEmpty()) {
			// The editor's root element is cast to IDefinitionsBag, so this path requires a
			// definitions editor whenever the selection is non-empty.
			IDefinitionsBag bag= (IDefinitionsBag) getWorkbenchPart()
					.getGraphEditorElement();
			boolean lookForHiddenActionDefinitions= bag instanceof IModuleDefinitionsBag;
			List<IMFElement> models= SelectionHelper.getModelElements(
					new StructuredSelection((List) selectedObjects), false);
			boolean containsHiddenElements= containsHiddenElements(models,
					lookForHiddenActionDefinitions);
			if (containsHiddenElements) {
				String hiddenType= ""; //$NON-NLS-1$
				MFDebugHelper.printOutPending();

			}
		}
		return super.getConfirmMessage(selectedObjects);
	}

	/**
	 * Depth-first search that returns true at the first element of the sought type, otherwise
	 * descending through selectElements("*"). A null or empty list yields false. For example, with
	 * lookForHiddenActionDefinitions set, a selected element whose grandchild is an
	 * IActionDefinition returns true.
	 */
	private boolean containsHiddenElements(List<IMFElement> models,
			boolean lookForHiddenActionDefinitions) {
		if (models != null && !models.isEmpty()) {
			for (IMFElement element : models) {
				if (lookForHiddenActionDefinitions
						&& (element instanceof IActionDefinition))
					return true;
				else if (!lookForHiddenActionDefinitions
						&& (element instanceof IModuleDefinition))
					return true;
				if (containsHiddenElements(element.selectElements("*"),
						lookForHiddenActionDefinitions))
					return true;
			}

		}
		return false;
	}

}
