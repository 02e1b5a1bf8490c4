/*
 * Post-update fix-up for action definitions. It first makes sure the definition has an input port
 * and a consistent default success port and default error port, adding any changes to the shared
 * operation list. It then re-runs the event post-update for every action that uses this
 * definition, so the actions follow the repaired ports. The constants give the diagram coordinates
 * used for ports created here.
 */
package com.cyderex.ide.core.operations;

import com.google.common.base.Strings;
import com.cyderex.commons.internal.mf.MFElement;
import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.commons.mf.operations.Operations;
import com.cyderex.commons.mf.operations.RedoUndoOperations;
import com.cyderex.ide.core.WebMLElementHelper;
import com.cyderex.ide.model.IAction;
import com.cyderex.ide.model.IActionDefinition;
import com.cyderex.ide.model.IActionPortDefinition;
import com.cyderex.ide.model.IErrorPortDefinition;
import com.cyderex.ide.model.IInputPortDefinition;
import com.cyderex.ide.model.ISuccessPortDefinition;

import java.util.List;

public final class ActionDefinitionPostUpdateStrategy extends AbstractGenericModuleDefinitionPostUpdateStrategy<IActionDefinition> {

    /**
     * Diagram coordinates written into the gr:x and gr:y attributes of created ports; a new input
     * port uses the same y as a new success port.
     */
    public static final int DEFAULT_PORT_DEFINITION_X = 0;

    public static final int DEFAULT_SUCCESS_PORT_DEFINITION_Y = 30;

    public static final int DEFAULT_ERROR_PORT_DEFINITION_Y = 300;

    @Override
    void doPostUpdate(IActionDefinition actionDefinition, IMFRootElement rootElement, RedoUndoOperations operations) {
        fixPredefinedPorts(operations, actionDefinition, rootElement);
        // Looks up every action that uses this definition through the 'actionsByDefinition' key,
        // using the definition's id.
        String defId = actionDefinition.valueOf("@id");
        String expr = "key('actionsByDefinition','" + defId + "')";
        for (IAction action: actionDefinition.<IAction>selectElements(expr)) {
            ActionPostUpdateStrategy.postUpdateActionEvents(action, rootElement, operations);
        }
    }
    
    public static void fixPredefinedPorts(RedoUndoOperations operations, IActionDefinition actionDefinition, IMFRootElement rootElement) {
        // A missing input port is created and placed at (0, 30) before being added as a child.
        if (actionDefinition.getInputPortDefinition() == null) {
            MFElement porDefinition = WebMLElementHelper.createElement(IInputPortDefinition.class, actionDefinition, rootElement, true, false);
            porDefinition.setAttribute("gr:x",
                    Integer.toString(DEFAULT_PORT_DEFINITION_X));
            porDefinition.setAttribute("gr:y",
                    Integer.toString(DEFAULT_SUCCESS_PORT_DEFINITION_Y));
            Operations.addNode(porDefinition, actionDefinition, null, false, operations, rootElement);
        }
        // Each default is repaired only when its reference does not resolve to a port; a resolving
        // reference is left unchanged.
        if (actionDefinition.getDefaultSuccessPortDefinition() == null) {
            fixDefaultPortDefinition(operations,
                    actionDefinition,
                    rootElement,
                    actionDefinition.getSuccessPortDefinitionList(),
                    ISuccessPortDefinition.class,
                    "defaultSuccessPortDefinition",
                    DEFAULT_PORT_DEFINITION_X,
                    DEFAULT_SUCCESS_PORT_DEFINITION_Y);
        }
        if (actionDefinition.getDefaultErrorPortDefinition() == null) {
            fixDefaultPortDefinition(operations,
                    actionDefinition,
                    rootElement,
                    actionDefinition.getErrorPortDefinitionList(),
                    IErrorPortDefinition.class,
                    "defaultErrorPortDefinition",
                    DEFAULT_PORT_DEFINITION_X,
                    DEFAULT_ERROR_PORT_DEFINITION_Y);
        }
    }

    private static void fixDefaultPortDefinition(RedoUndoOperations operations,
                                                 IActionDefinition actionDefinition,
                                                 IMFRootElement rootElement,
                                                 List<? extends IActionPortDefinition> availablePortDefinitions,
                                                 Class<? extends IActionPortDefinition> portDefinitionPublicType,
                                                 String defaultAttributeName,
            int x,
            int y) {
        // Three cases. With more than one candidate port, no default can be picked, so the
        // attribute is cleared. With exactly one, that port becomes the default. With none, a new
        // port is created and becomes the default. Examples: two success ports and a stale id
        // clear the attribute; zero error ports produce a new error port named with its generic
        // label and placed at (0, 300).
        int size = availablePortDefinitions.size();
        if (size > 1) {
            // The attribute is cleared only when it holds a value, so no change is recorded when
            // it is already empty.
            if (!Strings.isNullOrEmpty(actionDefinition.valueOf('@' + defaultAttributeName))) {
                Operations.changeAttributeValue(actionDefinition, defaultAttributeName, null, operations, rootElement);
            }
            return;
        }
        IActionPortDefinition newDefaultActionPortDefinition;
        if (availablePortDefinitions.isEmpty()) {
            newDefaultActionPortDefinition = (IActionPortDefinition) WebMLElementHelper.createElement(portDefinitionPublicType,
                    actionDefinition,
                    rootElement,
                    true,
                    true);
            String elementLabel = WebMLElementHelper.getGenericName(portDefinitionPublicType);
            ((MFElement) newDefaultActionPortDefinition).setAttribute("name", elementLabel);
            ((MFElement) newDefaultActionPortDefinition).setAttribute("gr:x", Integer.toString(x));
            ((MFElement) newDefaultActionPortDefinition).setAttribute("gr:y", Integer.toString(y));
            Operations.addNode(newDefaultActionPortDefinition, actionDefinition, null, false, operations, rootElement);
        } else {
            // Reached only with exactly one candidate, which becomes the default.
            newDefaultActionPortDefinition = availablePortDefinitions.iterator().next();
        }
        // The id of the new or single existing port is written as the default reference.
        String idRef = newDefaultActionPortDefinition.valueOf("@id");
        Operations.changeAttributeValue(actionDefinition, defaultAttributeName, idRef, operations, rootElement);
    }
    
}
