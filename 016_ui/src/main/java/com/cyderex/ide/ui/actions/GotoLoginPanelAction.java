/*
 * Navigates from an element to the login panel named by the @login attribute of its enclosing
 * view. The same label is used for the action text and for the message shown when the target is
 * missing.
 */
package com.cyderex.ide.ui.actions;

import com.cyderex.commons.eclipse.ui.Workbenches;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.ide.core.WebModelHelper;
import com.cyderex.ide.model.ILoginPanelReference;
import com.cyderex.ide.ui.WebMLImages;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.ui.IWorkbenchPart;

public class GotoLoginPanelAction extends WebMLGoToWebModelElementAction {
    
	/**
	 * Used both in the action text and in the missing-target dialog.
	 */
	private final String fLabel;

	public GotoLoginPanelAction(IWorkbenchPart part, ILoginPanelReference model, String label) {
        super(part, model);
        setText("Go to " + label);
        setToolTipText(getText());
        setImageDescriptor(WebMLImages.LOGIN.getDescriptor());
        // For example, the label "Login Screen" gives the text "Go to Login Screen" and, when the
        // target is missing, the title "Missing Login Screen" with "The login screen of the view
        // ...".
        fLabel = label;
    }
	
    @Override
	protected boolean isAvailable(IMFElement model) {
		return WebModelHelper.getAncestorOrSelfCydeRexView(model) instanceof ILoginPanelReference;
	}
    
    @Override
    protected void notifyTargetElementNotFound(IMFElement model, String xpath) {
        super.notifyTargetElementNotFound(model, xpath);
        MessageDialog.openInformation(Workbenches.getActiveShell(), "Missing " + fLabel, "The "
            + fLabel.toLowerCase() + " of the view is undefined or not correctly set");
    }

    @Override
	protected String computeTargetXPath(IMFElement model) {
		// Like availability, the target is read from the enclosing view (or the model itself).
		IMFElement view = (IMFElement) WebModelHelper.getAncestorOrSelfCydeRexView(model);
		if (!(view instanceof ILoginPanelReference)) {
			return null;
		}
		// An empty @login gives null; for example, "p2" gives "id('p2')".
		String targetId = view.valueOf("@login");
		if (!targetId.equals("")) {
			return "id('" + targetId + "')";
		}
		return null;
	}

}
