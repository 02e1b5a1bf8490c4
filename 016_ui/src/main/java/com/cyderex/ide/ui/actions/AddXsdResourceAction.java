/*
 * Context-menu action that adds an XSD resource to a selected XSD provider. calculateEnabled
 * requires the selection to resolve to an IXsdProvider in a project without the mobile nature,
 * with no further enterprise check. run builds an AddXsdResourceCommand for that provider and
 * executes it on the editor's command stack.
 */
package com.cyderex.ide.ui.actions;

import com.cyderex.commons.eclipse.core.resources.ProjectNatures;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.MFPlugin;
import com.cyderex.commons.mf.ui.actions.LazySelectionAction;
import com.cyderex.commons.mf.ui.editors.MFGraphEditor;
import com.cyderex.commons.mf.ui.viewers.SelectionHelper;
import com.cyderex.ide.model.IXsdProvider;
import com.cyderex.ide.ui.WebMLImages;
import com.cyderex.ide.ui.commands.AddXsdResourceCommand;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.gef.commands.CommandStack;
import org.eclipse.ui.IWorkbenchPart;

/**
 * Implements the 'Add XSD Resource' contextual action.
 * 
 */
public final class AddXsdResourceAction extends LazySelectionAction {
    public AddXsdResourceAction(final IWorkbenchPart part) {
        super(part);
        setText("Add XSD Resource");
        setDescription(getText());
        setImageDescriptor(WebMLImages.XSD_RESOURCE.getDescriptor(null,
                WebMLImages.NEW_OVR, null, null));
    }

    @Override
    protected final boolean calculateEnabled() {
        IMFElement model = SelectionHelper
                .getModelElement(getSelection(), true);
        if (!(model instanceof IXsdProvider)) {
            return false;
        }
        // The project comes from the file of the model's root element; it stays null when no file
        // is found.
        IFile modelFile = MFPlugin.getDefault().getFile(model.getRootElement());
        IProject project = modelFile != null ? modelFile.getProject() : null;
        if (ProjectNatures.hasNature(project, "com.cyderex.ide.MobileNature")) {
            return false;
        }
        // Unlike the provider actions, no enterprise UI check follows.
        return true;
    }

    @Override
    public void run() {
        IMFElement model = SelectionHelper
                .getModelElement(getSelection(), true);
        // Any other selection leaves run doing nothing.
        if (model instanceof IXsdProvider) {
            AddXsdResourceCommand cmd = new AddXsdResourceCommand(
                    (IXsdProvider) model);
            // The part is cast to MFGraphEditor, so the action only works inside such an editor.
            cmd.setEditor((MFGraphEditor) getWorkbenchPart());
            getWorkbenchPart().getAdapter(CommandStack.class)
                    .execute(cmd);
        }
    }
}
