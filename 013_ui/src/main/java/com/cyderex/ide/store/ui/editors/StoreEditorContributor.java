/*
 * Routes the workbench Delete action to the active page of the most recently activated
 * StoreEditor. The action runs only when that page is an AbstractEditorPage, which receives the
 * action id.
 */
package com.cyderex.ide.store.ui.editors;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IAction;
import org.eclipse.ui.IActionBars;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.actions.ActionFactory;
import org.eclipse.ui.forms.editor.IFormPage;
import org.eclipse.ui.part.MultiPageEditorActionBarContributor;

public final class StoreEditorContributor extends
		MultiPageEditorActionBarContributor {

	private StoreEditor editor;

	public void setActiveEditor(IEditorPart targetEditor) {
		// Other editor parts are ignored, so the last StoreEditor stays the target.
		if (targetEditor instanceof StoreEditor) {
			editor = (StoreEditor) targetEditor;
		}
	}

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

	private void addGlobalAction(final String id) {
		final GlobalAction action = new GlobalAction(id);
		addGlobalAction(id, action);
	}

	private void addGlobalAction(final String id, final IAction action) {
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
				final IFormPage page = editor.getActivePageInstance();
				if (page instanceof AbstractEditorPage) {
					((AbstractEditorPage) page).performGlobalAction(id);
				}
			}
		}

	}

}
