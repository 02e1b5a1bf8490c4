/*
 * Context-menu action that adds an XSD provider under a selected service data providers element.
 * calculateEnabled requires an IServiceDataProviders selection, a project without the mobile
 * nature and approval from the enterprise UI for this action class. run repeats the type check,
 * builds an AddXsdProviderCommand for the element and executes it on the editor's command stack.
 */
package com.cyderex.ide.ui.actions;

import com.cyderex.commons.eclipse.core.resources.ProjectNatures;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.MFPlugin;
import com.cyderex.commons.mf.ui.actions.LazySelectionAction;
import com.cyderex.commons.mf.ui.editors.MFGraphEditor;
import com.cyderex.commons.mf.ui.viewers.SelectionHelper;
import com.cyderex.ide.model.IServiceDataProviders;
import com.cyderex.ide.ui.WebMLImages;
import com.cyderex.ide.ui.commands.AddXsdProviderCommand;
import com.cyderex.ide.ui.enterprise.EnterpriseUI;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.gef.commands.CommandStack;
import org.eclipse.ui.IWorkbenchPart;

/**
 * Implements the 'Add XSD Provider' contextual action.
 * 
 */
public final class AddXsdProviderAction extends LazySelectionAction {
    public AddXsdProviderAction(final IWorkbenchPart part) {
        super(part);
        setText("Add XSD Provider");
        setDescription(getText());
        setImageDescriptor(WebMLImages.XSD_PROVIDER.getDescriptor(null,
                WebMLImages.NEW_OVR, null, null));
    }

    @Override
    protected final boolean calculateEnabled() {
        IMFElement model = SelectionHelper
                .getModelElement(getSelection(), true);
        if (!(model instanceof IServiceDataProviders)) {
            return false;
        }
        // The project is taken from the file of the model's root element and is null when none is
        // found.
        IFile modelFile = MFPlugin.getDefault().getFile(model.getRootElement());
        IProject project = modelFile != null ? modelFile.getProject() : null;
        if (ProjectNatures.hasNature(project, "com.cyderex.ide.MobileNature")) {
            return false;
        }
        // Enablement is then left to the enterprise UI, given this class and the element.
        return EnterpriseUI.getDefault().calculateEnabledAction(
                this.getClass(), model);
    }

    public void run() {
        IMFElement model = SelectionHelper
                .getModelElement(getSelection(), true);
        // A selection that is not an IServiceDataProviders element makes run do nothing.
        if (model instanceof IServiceDataProviders) {
            AddXsdProviderCommand cmd = new AddXsdProviderCommand(
                    (IServiceDataProviders) model);
            // The part must be an MFGraphEditor, and the command is run through its CommandStack
            // adapter.
            cmd.setEditor((MFGraphEditor) getWorkbenchPart());
            getWorkbenchPart().getAdapter(CommandStack.class)
                    .execute(cmd);
        }
    }
}
