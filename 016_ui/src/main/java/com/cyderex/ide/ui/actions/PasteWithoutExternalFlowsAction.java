/*
 * A paste action labelled "Paste without External Flows" that passes true to the superclass paste
 * and sets its text, description and paste icon.
 */
package com.cyderex.ide.ui.actions;

import com.cyderex.commons.mf.ui.actions.AbstractPasteAction;
import com.cyderex.ide.ui.WebMLImages;

import org.eclipse.ui.IWorkbenchPart;

public final class PasteWithoutExternalFlowsAction extends AbstractPasteAction {

    public PasteWithoutExternalFlowsAction(IWorkbenchPart workbenchPart) {
        super(workbenchPart, true);
        setText("Paste without External Flows");
        setDescription(getText());
        setImageDescriptor(WebMLImages.PASTE.getDescriptor());
    }
}
