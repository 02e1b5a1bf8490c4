/*
 * Navigates from an element to the home element of its enclosing view. The target is the view's
 * @home id, and the action is available only when that view supports home references.
 */
package com.cyderex.ide.ui.actions;

import com.cyderex.commons.eclipse.ui.Workbenches;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.ide.core.WebModelHelper;
import com.cyderex.ide.model.IHomeViewElementReference;
import com.cyderex.ide.model.ICydeRexView;
import com.cyderex.ide.ui.WebMLImages;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.ui.IWorkbenchPart;

public final class GotoHomeViewElementAction extends WebMLGoToWebModelElementAction {
    
    /**
     * Only this constructor sets the label, tooltip and icon; it delegates to the other
     * constructor with a null model.
     */
    public GotoHomeViewElementAction(IWorkbenchPart part) {
        this(part, null);
        setText("Go to Home Element");
        setToolTipText(getText());
        setImageDescriptor(WebMLImages.HOME.getDescriptor());
    }

    public GotoHomeViewElementAction(IWorkbenchPart part, IHomeViewElementReference model) {
        super(part, model);
    }
    
    @Override
    protected boolean isAvailable(IMFElement model) {
        // Availability depends on the nearest enclosing view, or on the model itself, not on the
        // model's own type.
        return WebModelHelper.getAncestorOrSelfCydeRexView(model) instanceof IHomeViewElementReference;
    }
    
    @Override
    protected void notifyTargetElementNotFound(IMFElement model, String xpath) {
        super.notifyTargetElementNotFound(model, xpath);
        // The inherited handling runs first, and then the message is shown.
        MessageDialog.openInformation(Workbenches.getActiveShell(), 
            "Missing Home Element", "The home element of " +
            "the view is undefined or not correctly set");
    }
    
    @Override
    protected String computeTargetXPath(IMFElement model) {
        ICydeRexView cydeRexView = WebModelHelper.getAncestorOrSelfCydeRexView(model);
        if (!(cydeRexView instanceof IHomeViewElementReference)) {
            return null;
        }
        // An empty @home means there is no home element and gives null; for example, "v3" gives
        // "id('v3')".
        String targetId = cydeRexView.valueOf("@home");
        if (!targetId.equals("")) {
            return "id('" + targetId + "')";
        }
        return null;
    }

}
