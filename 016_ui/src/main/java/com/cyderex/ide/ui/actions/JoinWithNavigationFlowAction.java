/*
 * Editor action that joins elements with a navigation flow by passing AddNavigationFlowAction and
 * true to the base join action, labelled and iconed accordingly.
 */
package com.cyderex.ide.ui.actions;

import com.cyderex.commons.mf.ui.editors.MFGraphEditor;
import com.cyderex.ide.ui.WebMLImages;

public class JoinWithNavigationFlowAction extends
		AbstractJoinWithWebMLConnectionAction {
	public JoinWithNavigationFlowAction(MFGraphEditor graphEditor) {
		super(graphEditor, AddNavigationFlowAction.class, true);
		setText("Join with Navigation Flow");
		setDescription(getText());
		setImageDescriptor(WebMLImages.NAVIGATION_FLOW.getDescriptor());
	}
}
