/*
 * Joins the selection with an association through AddAssociationAction, and passes each element
 * given to recomputeSelectedElement through AddAssociationCommand.recomputeModel.
 */
package com.cyderex.ide.ui.actions;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.ui.editors.MFGraphEditor;
import com.cyderex.ide.ui.WebMLImages;
import com.cyderex.ide.ui.commands.AddAssociationCommand;

public final class JoinWithAssociationAction extends AbstractJoinWithWebMLConnectionAction {

    public JoinWithAssociationAction(final MFGraphEditor graphEditor) {
        // Passes false as the third argument, where the data-flow, error-flow and generalization
        // joins pass true.
        super(graphEditor, AddAssociationAction.class, false);
        setText("Join with Association");
        setDescription(getText());
        setImageDescriptor(WebMLImages.ASSOCIATION.getDescriptor());
    }

    @Override
    protected IMFElement recomputeSelectedElement(final IMFElement element) {
        return AddAssociationCommand.recomputeModel(element);
    }
}
