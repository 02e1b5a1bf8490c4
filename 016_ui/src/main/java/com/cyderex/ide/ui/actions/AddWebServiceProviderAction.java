/*
 * Context-menu action that adds a web service provider under a selected service data providers
 * element. calculateEnabled shows it only when the selection resolves to an IServiceDataProviders
 * element, its project lacks the mobile nature, and the enterprise UI's per-action check agrees.
 * run then wraps the addition in an AddGenericElementCommand and executes it on the editor's
 * command stack.
 */
package com.cyderex.ide.ui.actions;

import com.cyderex.commons.eclipse.core.resources.ProjectNatures;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.MFPlugin;
import com.cyderex.commons.mf.ui.actions.LazySelectionAction;
import com.cyderex.commons.mf.ui.editors.MFGraphEditor;
import com.cyderex.commons.mf.ui.viewers.SelectionHelper;
import com.cyderex.ide.model.IServiceDataProviders;
import com.cyderex.ide.model.IWebServiceProvider;
import com.cyderex.ide.ui.WebMLImages;
import com.cyderex.ide.ui.commands.AddGenericElementCommand;
import com.cyderex.ide.ui.enterprise.EnterpriseUI;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.gef.commands.CommandStack;
import org.eclipse.ui.IWorkbenchPart;

/**
 * Implements the 'Add Web Service Provider' contextual action.
 * 
 */
public final class AddWebServiceProviderAction extends LazySelectionAction {
    public AddWebServiceProviderAction(final IWorkbenchPart part) {
        super(part);
        setText("Add Web Service Provider");
        setDescription(getText());
        // The icon is the web service provider image with the 'new' overlay, and the description
        // reuses the label.
        setImageDescriptor(WebMLImages.WEB_SERVICE_PROVIDER.getDescriptor(null,
                WebMLImages.NEW_OVR, null, null));
    }

    @Override
    protected final boolean calculateEnabled() {
        IMFElement model = SelectionHelper
                .getModelElement(getSelection(), true);
        if (!(model instanceof IServiceDataProviders)) {
            return false;
        }
        // The project comes from the file holding the model's root element; it stays null when no
        // file is found and is still passed to the nature check.
        IFile modelFile = MFPlugin.getDefault().getFile(model.getRootElement());
        IProject project = modelFile != null ? modelFile.getProject() : null;
        if (ProjectNatures.hasNature(project, "com.cyderex.ide.MobileNature")) {
            return false;
        }
        // The enterprise UI makes the final decision, keyed by this action's class and the
        // selected element.
        return EnterpriseUI.getDefault().calculateEnabledAction(
                this.getClass(), model);
    }

    public void run() {
        IMFElement model = SelectionHelper
                .getModelElement(getSelection(), true);
        // Only a null element is guarded here; the element type is checked in calculateEnabled.
        if (model != null) {
            AddGenericElementCommand cmd = new AddGenericElementCommand(model,
                    IWebServiceProvider.class);
            // The workbench part must be an MFGraphEditor, or this cast throws.
            cmd.setEditor((MFGraphEditor) getWorkbenchPart());
            getWorkbenchPart().getAdapter(CommandStack.class)
                    .execute(cmd);
        }
    }
}
