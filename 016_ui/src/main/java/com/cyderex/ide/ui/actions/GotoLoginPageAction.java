/*
 * Login panel action that uses the "Login Screen" label and no preset model.
 */
package com.cyderex.ide.ui.actions;

import org.eclipse.ui.IWorkbenchPart;

public final class GotoLoginPageAction extends GotoLoginPanelAction {

    public GotoLoginPageAction(IWorkbenchPart part) {
        super(part, null, "Login Screen");
    }
    
}
