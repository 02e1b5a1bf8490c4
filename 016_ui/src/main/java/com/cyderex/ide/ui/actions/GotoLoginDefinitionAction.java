/*
 * Navigates to the login definition that the project's web model names in its @loginDefinition
 * attribute. The action is enabled only when that id resolves to an element.
 */
package com.cyderex.ide.ui.actions;

import com.cyderex.commons.eclipse.ui.Workbenches;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.ide.core.operations.WebModelClipboardHandler;
import com.cyderex.ide.model.ILoginDefinition;
import com.cyderex.ide.model.IWebMLElement;
import com.cyderex.ide.model.IWebModel;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.ui.IWorkbenchPart;

public final class GotoLoginDefinitionAction extends WebMLGoToWebModelElementAction {
    
    public GotoLoginDefinitionAction(IWorkbenchPart part) {
        super(part);
    }

    public GotoLoginDefinitionAction(IWorkbenchPart part, IWebModel model) {
        super(part, model);
    }
    
    /**
     * Returns null for a null context, a detached context with no root element, or a project
     * without a web model. The context must be an IWebMLElement, and the id must resolve to an
     * ILoginDefinition, or a ClassCastException results.
     */
    public static ILoginDefinition getLoginDefinition(IMFElement context) {
        if (context==null || context.getRootElement()==null) {
            return null;
        }
        IWebMLElement webmlElement = (IWebMLElement) context;
        IWebModel webModel = webmlElement.getWebProject().getWebModel();
        if (webModel==null) {
            return null;
        }
        String loginId = webModel.valueOf("@loginDefinition");
        // A null lookup result casts to null, which makes isAvailable return false.
        return (ILoginDefinition) context.getElementById(loginId);
    }
    
    @Override
    protected boolean isAvailable(IMFElement model) {
        ILoginDefinition loginDefinition = getLoginDefinition(model);
        if (loginDefinition!=null) {
            return true;
        }
        return false;
    }

    @Override
    protected void notifyTargetElementNotFound(IMFElement model, String xpath) {
        super.notifyTargetElementNotFound(model, xpath);
        MessageDialog.openInformation(Workbenches.getActiveShell(), 
            "Missing " + WebModelClipboardHandler.LOGIN_DEFINITION_PROPERTY.getLabel(), "The " +
            WebModelClipboardHandler.LOGIN_DEFINITION_PROPERTY.getLabel() + " is undefined " +
            "or not correctly set");
    }
        
    @Override
    protected String computeTargetXPath(IMFElement model) {
        // Unlike getLoginDefinition, this does not check the web model for null, so the model must
        // belong to a web project that has one. An empty id gives null; for example, "ld1" gives
        // "id('ld1')".
        IWebMLElement webmlElement = (IWebMLElement) model;
        IWebModel webModel = webmlElement.getWebProject().getWebModel();
        String targetId = webModel.valueOf("@loginDefinition");
        if (!targetId.equals("")) {
            return "id('" + targetId + "')";
        }
        return null;
    }

}
