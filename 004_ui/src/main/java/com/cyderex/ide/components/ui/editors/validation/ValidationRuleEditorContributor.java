/*
 * Action-bar contributor that routes the workbench Delete command to the active page of the
 * current validation rule editor. init installs one global handler per action id, and each handler
 * looks up the remembered editor's active page when it runs.
 */
package com.cyderex.ide.components.ui.editors.validation;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IAction;
import org.eclipse.ui.IActionBars;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.actions.ActionFactory;
import org.eclipse.ui.forms.editor.IFormPage;
import org.eclipse.ui.part.MultiPageEditorActionBarContributor;

public final class ValidationRuleEditorContributor extends
		MultiPageEditorActionBarContributor {

	/**
	 * Last validation rule editor activated; activating other editor kinds does not replace it.
	 */
	private ValidationRuleEditor editor;

	@Override
	public void setActiveEditor(IEditorPart targetEditor) {
		if (targetEditor instanceof ValidationRuleEditor) {
			editor = (ValidationRuleEditor) targetEditor;
		}
	}

	@Override
	public void setActivePage(IEditorPart activeEditor) {
	}

	@Override
	public void init(IActionBars bars) {
		super.init(bars);
		makeActions();
	}

	private void makeActions() {
		addGlobalAction(ActionFactory.DELETE.getId());
	}

	private void addGlobalAction(String id) {
		GlobalAction action = new GlobalAction(id);
		addGlobalAction(id, action);
	}

	private void addGlobalAction(String id, IAction action) {
		getActionBars().setGlobalActionHandler(id, action);
	}

	private class GlobalAction extends Action {
		private String id;

		public GlobalAction(String id) {
			this.id = id;
		}

		@Override
		public void run() {
			if (editor != null) {
				IFormPage page = editor.getActivePageInstance();
				// Pages that are not an AbstractEditorPage ignore the command; with no editor
				// remembered yet, running does nothing.
				if (page instanceof AbstractEditorPage) {
					((AbstractEditorPage) page).performGlobalAction(id);
				}
			}
		}
	}

}
