/*
 * Editor action that joins elements with a success flow by passing AddSuccessFlowAction and true
 * to the base join action, labelled and iconed accordingly.
 */
package com.cyderex.ide.ui.actions;

import com.cyderex.commons.mf.ui.editors.MFGraphEditor;
import com.cyderex.ide.ui.WebMLImages;

public class JoinWithSuccessFlowAction extends
		AbstractJoinWithWebMLConnectionAction {
	public JoinWithSuccessFlowAction(MFGraphEditor graphEditor) {
		super(graphEditor, AddSuccessFlowAction.class, true);
		setText("Join with Success Flow");
		setDescription(getText());
		setImageDescriptor(WebMLImages.SUCCESS_FLOW.getDescriptor());
	}
}
