/*
 * Adds a parameter declaration through the generic add-element command and marks every new
 * declaration as a string. doCanAddTo accepts declaration holders or declaration containers in
 * projects that have a specific nature, and it refuses pages that are not top level.
 * getOrCreateParent finds the real parent and creates the container when a holder lacks one. That
 * creation is recorded in the caller's operations, so it is undone together with the rest.
 */
package com.cyderex.ide.ui.commands;

import com.cyderex.commons.eclipse.core.resources.ProjectNatures;
import com.cyderex.commons.internal.mf.MFElement;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.MFPlugin;
import com.cyderex.commons.mf.operations.Operations;
import com.cyderex.commons.mf.operations.RedoUndoOperations;
import com.cyderex.ide.core.DomainModelHelper;
import com.cyderex.ide.core.WebMLElementHelper;
import com.cyderex.ide.model.IPage;
import com.cyderex.ide.model.IParameterDeclaration;
import com.cyderex.ide.model.IParameterDeclarationHolder;
import com.cyderex.ide.model.IParameterDeclarations;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;

public final class AddParameterDeclarationCommand extends
        AbstractAddGenericElementCommand<IParameterDeclaration> {

    public AddParameterDeclarationCommand(String modelId) {
        // The element type given here is what the base class creates; the meaning of the boolean
        // flags is defined by the base class.
        super(IParameterDeclaration.class, false, true, true, true);
    }

    protected void fillNewElement(IParameterDeclaration element,
            IMFElement parent, IMFElement selectedElement) {
        // The type is written after the base class has filled the element, because a declaration
        // must always carry a type.
        super.fillNewElement(element, parent, selectedElement);
        // the type is mandatory
        ((MFElement) element).setAttribute("type",
                DomainModelHelper.AttributeType.STRING.value);
    }

    protected boolean doCanAddTo(IMFElement targetModel) {
        // Pages that are not top level are tested first, so they are refused even if they would
        // pass the holder check below.
        if (targetModel instanceof IPage && !((IPage) targetModel).isTopLevel()) {
            return false;
        }
        if (targetModel instanceof IParameterDeclarationHolder
                || targetModel instanceof IParameterDeclarations) {
            MFPlugin mfPlugin = MFPlugin.getDefault();
            IFile modelFile = mfPlugin.getFile(targetModel.getRootElement());
            // When the root element has no file, project stays null and that null is what the
            // nature check receives.
            IProject project = null;
            if (modelFile != null) {
                project = modelFile.getProject();
            }
            if (ProjectNatures.hasNature(project, "com.cyderex.ide.WebNature")) {
                return true;
            }
            return false;
        }
        return false;
    }

    protected IMFElement getOrCreateParent(IMFElement selectedElement,
            RedoUndoOperations operations) {
        // if it is a parameter declaration holder and IParameterDeclarations
        // does not exist create it
        if (selectedElement instanceof IParameterDeclarationHolder
                && ((IParameterDeclarationHolder) selectedElement)
                        .getParameterDeclarations() == null) {
            // The new container is added through Operations.addNode into the given operations and
            // returned as the parent, so the declaration goes inside it.
            IParameterDeclarations parameterDeclarations = (IParameterDeclarations) WebMLElementHelper
                    .createElement(IParameterDeclarations.class);
            Operations.addNode(parameterDeclarations, selectedElement, null,
                    false, operations, getRootElement());
            return parameterDeclarations;
        } else if (selectedElement instanceof IParameterDeclarationHolder) {
            // if the selected element was of type
            // IParameterDeclarationHolder
            // get the IParameterDeclarations as parent
            return ((IParameterDeclarationHolder) selectedElement)
                    .getParameterDeclarations();
        } else {
            // Any other selection, such as a declarations container itself, is resolved by the
            // base class.
            return super.getOrCreateParent(selectedElement, operations);
        }
    }

}
