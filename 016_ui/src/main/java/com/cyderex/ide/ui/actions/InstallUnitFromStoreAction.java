/*
 * Opens the store's install wizard from a graph editor and chooses the component resource type
 * from the nature of the edited model's project. The action is enabled only while the store
 * reports itself enabled, and each run builds a new wizard.
 */
package com.cyderex.ide.ui.actions;

import com.cyderex.commons.eclipse.core.resources.ProjectNatures;
import com.cyderex.commons.eclipse.ui.Workbenches;
import com.cyderex.commons.eclipse.ui.wizards.Wizards;
import com.cyderex.commons.mf.ui.actions.LazySelectionAction;
import com.cyderex.commons.mf.ui.editors.MFGraphEditor;
import com.cyderex.ide.core.CydeRexNatures;
import com.cyderex.ide.store.core.StoreCore;
import com.cyderex.ide.store.core.model.IfmlNature;
import com.cyderex.ide.store.ui.wizards.InstallStoreItemWizard;

import org.eclipse.core.resources.IProject;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.ui.PlatformUI;

public final class InstallUnitFromStoreAction extends LazySelectionAction {

    public InstallUnitFromStoreAction(final MFGraphEditor part) {
        super(part);
        // The action id is this class's fully qualified name.
        setId(getClass().getName());
    }

    @Override
    public void run() {
        // Casts the workbench part to MFGraphEditor, the type the constructor accepts, to reach
        // the project of the model file.
        final IProject project = ((MFGraphEditor) getWorkbenchPart()).getMultiEditor().getModelFile().getProject();
        
        final IfmlNature ifmlNature;
        // The mobile nature is checked first, so a project that is also model-file based still
        // gets MOBILE; a project matching neither check throws, and no wizard opens.
        if ( ProjectNatures.hasNature(project, "com.cyderex.ide.MobileNature") ) {
            ifmlNature = IfmlNature.MOBILE;
        } else if ( CydeRexNatures.isModelFileProjectBased(project) ) {
            ifmlNature = IfmlNature.WEB;
        } else {
            throw new RuntimeException("Invalid nature");
        }

        InstallStoreItemWizard wizard = new InstallStoreItemWizard(ifmlNature.getComponentResourceType());
        // as the other callers of the install wizard do: it reads the selection it is initialized with
        wizard.init(PlatformUI.getWorkbench(), StructuredSelection.EMPTY);
        Wizards.openDialog(Workbenches.getActiveShell(), wizard);
    }

    @Override
    protected final boolean calculateEnabled() {
        return StoreCore.getDefault().isStoreEnabled();
    }
}
