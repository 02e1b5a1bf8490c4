/*
 * A paste action that only passes true as the second superclass argument and adds nothing else.
 */
package com.cyderex.ide.ui.actions;

import com.cyderex.commons.mf.ui.actions.AbstractPasteAction;

import org.eclipse.ui.IWorkbenchPart;

public final class PasteWithoutAssociationAction extends AbstractPasteAction {

    public PasteWithoutAssociationAction(IWorkbenchPart workbenchPart) {
        super(workbenchPart, true);
    }
}
