/*
 * Add Web View action that adds one project check to the inherited enablement and supplies a
 * NewWebViewWizard as its wizard.
 */
package com.cyderex.ide.ui.actions;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.MFPlugin;
import com.cyderex.commons.mf.ui.editors.MFGraphEditor;
import com.cyderex.commons.mf.ui.viewers.SelectionHelper;
import com.cyderex.ide.ui.WebMLImages;
import com.cyderex.ide.ui.editors.WebProjectEditor;
import com.cyderex.ide.ui.wizards.NewWebViewWizard;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.jface.wizard.IWizard;

/**
 * Implements the 'Add Web View' contextual action.
 * 
 */
public final class AddWebViewAction extends AbstractAddWebViewAction {
    public AddWebViewAction(final MFGraphEditor part) {
        super(part);
        // The action id is the fully qualified class name.
        setId(getClass().getName());
        setText("Add Web View");
        setDescription(getText());
        setImageDescriptor(WebMLImages.WEB_VIEW.getDescriptor(null,
                WebMLImages.NEW_OVR, null, null));
    }

    /**
     * Each call returns a new NewWebViewWizard bound to the given editor.
     */
    @Override
    public IWizard createWebViewWizard(WebProjectEditor editor) {
        return new NewWebViewWizard(editor);
    }

    @Override
    protected boolean calculateEnabled() {
        // The inherited checks run first, and only if they pass is the selected element's project
        // asked whether new web views are allowed.
        if (!super.calculateEnabled()) {
            return false;
        }
        IMFElement model = SelectionHelper
                .getModelElement(getSelection(), true);
        IFile modelFile = MFPlugin.getDefault().getFile(model.getRootElement());
        // project is null when no file backs the model root, and it is passed on as is.
        IProject project = modelFile != null ? modelFile.getProject() : null;
        return NewWebViewWizard.isAvailableForProject(project);
    }
}
