/*
 * Joins the selection with an error flow through AddErrorFlowAction; with no override, it keeps
 * the base class's handling of selected elements.
 */
package com.cyderex.ide.ui.actions;

import com.cyderex.commons.mf.ui.editors.MFGraphEditor;
import com.cyderex.ide.ui.WebMLImages;

public final class JoinWithErrorFlowAction extends AbstractJoinWithWebMLConnectionAction {

    public JoinWithErrorFlowAction(final MFGraphEditor graphEditor) {
        super(graphEditor, AddErrorFlowAction.class, true);
        setText("Join with Error Flow");
        setDescription(getText());
        setImageDescriptor(WebMLImages.ERROR_FLOW.getDescriptor());
    }
}
