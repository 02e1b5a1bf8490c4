/*
 * Joins the selection with a generalization through AddGeneralizationAction, and passes each
 * element given to recomputeSelectedElement through AddAssociationCommand.recomputeModel, as the
 * association join does.
 */
package com.cyderex.ide.ui.actions;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.ui.editors.MFGraphEditor;
import com.cyderex.ide.ui.WebMLImages;
import com.cyderex.ide.ui.commands.AddAssociationCommand;

public class JoinWithGeneralizationAction extends AbstractJoinWithWebMLConnectionAction {

    public JoinWithGeneralizationAction(final MFGraphEditor graphEditor) {
        super(graphEditor, AddGeneralizationAction.class, true);
        setText("Join with Generalization");
        setDescription(getText());
        setImageDescriptor(WebMLImages.GENERALIZATION.getDescriptor());
    }

    @Override
    protected IMFElement recomputeSelectedElement(final IMFElement element) {
        return AddAssociationCommand.recomputeModel(element);
    }
}
