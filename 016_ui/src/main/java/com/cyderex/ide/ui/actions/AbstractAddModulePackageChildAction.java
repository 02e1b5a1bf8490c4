/*
 * Generic add-element action whose command exists only when there is an active graph editor whose
 * input element the subclass accepts through supportGraphEditorInput. Otherwise
 * createSelectionCommand returns null. The command created is detached from any edit part viewer
 * by updateCommand.
 */
package com.cyderex.ide.ui.actions;

import com.cyderex.commons.eclipse.core.runtime.Logs;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.ui.MFUIPlugin;
import com.cyderex.commons.mf.ui.commands.SelectionCommand;
import com.cyderex.commons.mf.ui.editors.MFGraphEditor;
import com.cyderex.ide.ui.WRUIPlugin;

import org.eclipse.ui.IWorkbenchPart;

abstract class AbstractAddModulePackageChildAction extends AddGenericElementAction {

	AbstractAddModulePackageChildAction(IWorkbenchPart part, Class<? extends SelectionCommand> cl) {
		super(part, cl);
	}
	
	/**
	 * Clears the viewer so the command is not tied to an edit part viewer.
	 */
	protected final void updateCommand(SelectionCommand cmd) {
		cmd.setEditPartViewer(null);
	}
	
	/**
	 * Returns null when no graph editor is active, when the subclass rejects the editor's input,
	 * or when either check throws; a throw is logged first.
	 */
	protected final SelectionCommand createSelectionCommand(Class<? extends SelectionCommand> commandClass) {
		try {
			MFGraphEditor activeGraphEditor = MFUIPlugin.getActiveGraphEditor();
			if (activeGraphEditor == null) {
				return null;
			}
			
			IMFElement graphEditorInput = activeGraphEditor.getGraphEditorElement();
			if (!supportGraphEditorInput(graphEditorInput)) {
				return null;
			}
		} catch (Throwable exception) {
			Logs.logError(exception, WRUIPlugin.getDefault().getBundle());
			return null;
		}
		return super.createSelectionCommand(commandClass);
	}

	protected abstract boolean supportGraphEditorInput(
			IMFElement graphEditorInput);
}
