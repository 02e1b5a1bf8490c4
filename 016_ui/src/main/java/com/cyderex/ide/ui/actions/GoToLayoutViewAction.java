/*
 * Opens the layout view of the multi-page editor that hosts a graph editor, when the current
 * selection is a panel-like element that qualifies. The selection is resolved again each time:
 * once to decide whether the action is enabled, and again when it runs.
 */
package com.cyderex.ide.ui.actions;

import com.google.common.base.Preconditions;
import com.cyderex.commons.eclipse.core.runtime.Logs;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.ui.actions.LazySelectionAction;
import com.cyderex.commons.mf.ui.editors.MFGraphEditor;
import com.cyderex.commons.mf.ui.editors.MFMultiEditor;
import com.cyderex.commons.mf.ui.viewers.SelectionHelper;
import com.cyderex.ide.model.IGenericPanelLike;
import com.cyderex.ide.model.IPage;
import com.cyderex.ide.ui.WRUIPlugin;
import com.cyderex.ide.ui.WebMLImages;
import com.cyderex.ide.ui.editors.WebProjectEditorHelper;

public final class GoToLayoutViewAction extends LazySelectionAction {

	public GoToLayoutViewAction(MFGraphEditor graphEditor) {
		super(graphEditor);

		setText("Go to Layout");
		setToolTipText(getText());

		setImageDescriptor(WebMLImages.LAYOUT_VIEWER.getDescriptor());
	}

	/**
	 * Returns the selected model element as a panel, or null if it is not panel-like. Pages are
	 * also rejected unless they are top-level or content pages, while non-page panels always pass.
	 */
	private IGenericPanelLike getPanelFromSelection() {
		IMFElement element = SelectionHelper.getModelElement(getSelection(), true);
		if (!(element instanceof IGenericPanelLike)) {
			return null;
		}

		// Only top-level pages and content pages are accepted
		IGenericPanelLike panel = (IGenericPanelLike) element;
		// For example, an IPage that is neither top-level nor a content page gives null, so the
		// action stays disabled.
		if (panel instanceof IPage && !((IPage) panel).isTopLevel() && !((IPage) panel).isContentPage()) { return null; }

		return panel;
	}

	/**
	 * Enabled exactly when getPanelFromSelection finds a qualifying panel.
	 */
	@Override
	protected final boolean calculateEnabled() {
		IGenericPanelLike panel = getPanelFromSelection();
		if (panel != null) {
			return true;
		}
		return false;
	}

	@Override
	public void run() {
		try {
			IGenericPanelLike panel = getPanelFromSelection();
			// The panel only guards the action and is not passed on. If the selection changed
			// after enablement, this throws, and the catch below logs the error.
			Preconditions.checkNotNull(panel);

			// The cast relies on the part being the MFGraphEditor that the constructor received.
			MFMultiEditor multiEditor = ((MFGraphEditor) getWorkbenchPart()).getMultiEditor();
			WebProjectEditorHelper.activeLayoutViewEditor(multiEditor);
		} catch (Exception exception) {
			Logs.logError(exception, WRUIPlugin.getDefault().getBundle());
		}
	}

}
