/*
 * Handles a double click on a graph node whose model is a generic module definition reference. If
 * the reference already has a definition, it navigates there with
 * GoToGenericModuleDefinitionAction. Otherwise it looks up the available definitions, lets the
 * user choose one and stores the chosen id in the "definition" attribute through a command on the
 * element's edit domain. If there are no candidates and MFDebugHelper.ENABLED is set, it loads a
 * stub-creation action from another bundle by name and runs it on the reference.
 */
package com.cyderex.ide.ui.editors;

import com.google.common.base.Strings;
import com.cyderex.commons.eclipse.core.runtime.Logs;
import com.cyderex.commons.eclipse.ui.Workbenches;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.ui.MFEditDomain;
import com.cyderex.commons.mf.ui.MFUIPlugin;
import com.cyderex.commons.mf.ui.actions.PluginSelectionAction;
import com.cyderex.commons.mf.ui.commands.SetAttributeCommand;
import com.cyderex.commons.mf.ui.editors.IMFDoubleClickHandler;
import com.cyderex.commons.startup.commons.MFDebugHelper;
import com.cyderex.ide.core.AvailableGenericModuleDefinitions;
import com.cyderex.ide.model.IAction;
import com.cyderex.ide.model.IGenericModuleDefinitionReference;
import com.cyderex.ide.ui.WRUIPlugin;
import com.cyderex.ide.ui.actions.GoToGenericModuleDefinitionAction;
import com.cyderex.ide.ui.properties.GenericModuleDefinitionReferencePropertySection;
import com.cyderex.ide.ui.properties.items.GenericModuleDefinitionReferencePropertyItem;

import org.eclipse.core.runtime.Platform;
import org.eclipse.gef.GraphicalEditPart;
import org.eclipse.gef.NodeEditPart;
import org.eclipse.jface.viewers.StructuredSelection;

public final class GenericModuleDefinitionDoubleClickHandler implements IMFDoubleClickHandler.IMFGraphNodeDoubleClickHandler {

    @Override
    public boolean handleDoubleClick(NodeEditPart editPart, IMFDoubleClickHandler.IGraphNodeRequest request) {
        // The cast comes before the try, so a model of another type throws to the caller instead
        // of being logged.
        IGenericModuleDefinitionReference<?> genericModuleDefinitionReference = (IGenericModuleDefinitionReference<?>) editPart.getModel();
        try {
            if (genericModuleDefinitionReference.getDefinition() != null) {
                new GoToGenericModuleDefinitionAction(Workbenches.getActivePart(), genericModuleDefinitionReference).run();
            } else {
                // The flag is passed to getAvailableModules so the lookup can tell actions from
                // other references.
                boolean isAction = genericModuleDefinitionReference instanceof IAction;
                AvailableGenericModuleDefinitions availableModulesData = GenericModuleDefinitionReferencePropertyItem.getAvailableModules(genericModuleDefinitionReference,
                        isAction);
                // A null result and an empty mainElements list both fall through to the debug-only
                // stub path.
                if (availableModulesData != null && !availableModulesData.mainElements.isEmpty()) {
                    String newId = GenericModuleDefinitionReferencePropertySection.chooseDefinition(genericModuleDefinitionReference);
                    // A null or empty id leaves the model unchanged.
                    if (!Strings.isNullOrEmpty(newId)) {
                        MFEditDomain editDomain = MFUIPlugin.getDefault().getEditDomain(genericModuleDefinitionReference);
                        if (editDomain != null) {
                            // Running the change through the edit domain's command stack makes it
                            // undoable; without an edit domain, nothing is written.
                            SetAttributeCommand cmd = new SetAttributeCommand((IMFElement) genericModuleDefinitionReference, "definition", newId,
                                    genericModuleDefinitionReference.getModelId(), ((GraphicalEditPart)editPart).getViewer());
                            editDomain.getCommandStack().execute(cmd);
                        }
                    }
                } else if (MFDebugHelper.ENABLED) {
                    // fall back on command to create stub definition
                    try {
                        // The bundle and the class are looked up by name at run time, so a missing
                        // bundle, a missing class or a failing constructor ends in the catch below
                        // and is only logged.
                        @SuppressWarnings("unchecked")
                        Class<? extends PluginSelectionAction> clazz = (Class<? extends PluginSelectionAction>) Platform.getBundle("com.cyderex.dev").loadClass("com.cyderex.dev.ide.actions.CreateStubDefinitionAction");
                        PluginSelectionAction action = clazz.newInstance();
                        action.setSelection(new StructuredSelection(genericModuleDefinitionReference));
                        action.run();
                    } catch (Exception exception) {
                        Logs.logError(exception, WRUIPlugin.getDefault().getBundle());
                    }
                }
            }
        } catch (Throwable exception) {
            // Any other failure, including errors, is logged rather than passed on.
            Logs.logError(exception, WRUIPlugin.getDefault().getBundle());
        }
        // The double click is always reported as handled, even after a failure.
        return true;
    }

}
