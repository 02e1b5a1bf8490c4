/*
 * Action that adds a module project by opening a ModuleProjectWizard through the
 * enterprise-project action base, with its own label, tooltip and icon.
 */
package com.cyderex.ide.ui.actions;

import com.cyderex.ide.ui.WebMLImages;
import com.cyderex.ide.ui.wizards.ModuleProjectWizard;

import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.IWorkbenchWizard;

public final class AddModuleProjectAction extends
        AbstractAddEnterpriseProjectAction
{

    public AddModuleProjectAction(IWorkbenchPart part)
    {
        super(part);
        setText("Add Module Project");
        setToolTipText(getText());
        setImageDescriptor(WebMLImages.ADD_MODULE_PROJECT.getDescriptor());
    }

    @Override
    protected IWorkbenchWizard createWizard()
    {
        // Each call returns a new wizard, so no wizard instance is shared between calls.
        return new ModuleProjectWizard();
    }

}
