/*
 * Joins the selection with a data flow through AddDataFlowAction; with no override, it keeps the
 * base class's handling of selected elements.
 */
package com.cyderex.ide.ui.actions;

import com.cyderex.commons.mf.ui.editors.MFGraphEditor;
import com.cyderex.ide.ui.WebMLImages;

public class JoinWithDataFlowAction extends AbstractJoinWithWebMLConnectionAction {

	public JoinWithDataFlowAction(final MFGraphEditor graphEditor) {
		super(graphEditor, AddDataFlowAction.class, true);
		setText("Join with Data Flow");
		setDescription(getText());
		setImageDescriptor(WebMLImages.DATA_FLOW.getDescriptor());
	}

}
