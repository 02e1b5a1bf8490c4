package com.cyderex.commons.mf.ui.actions;

import org.eclipse.jface.action.IAction;
import org.eclipse.ui.IWorkbenchPart;

import com.cyderex.commons.mf.ui.MFUIPlugin;

/**
 * Toggles the tooltips on the nodes and connections of the diagrams (a preference of the MF UI,
 * read by the figures).
 */
public class ShowToolTipAction extends MFWorkbenchPartAction {

	public static final String PREFERENCE = "SHOW_DIAGRAM_TOOLTIPS";

	public ShowToolTipAction(IWorkbenchPart part) {
		super(part, IAction.AS_CHECK_BOX);
		setChecked(isShowToolTips());
	}

	public static boolean isShowToolTips() {
		return MFUIPlugin.getDefault() == null || !MFUIPlugin.getDefault().getPreferenceStore().contains(PREFERENCE)
				|| MFUIPlugin.getDefault().getPreferenceStore().getBoolean(PREFERENCE);
	}

	@Override
	public void run() {
		if (MFUIPlugin.getDefault() != null) {
			MFUIPlugin.getDefault().getPreferenceStore().setValue(PREFERENCE, isChecked());
		}
	}
}
