/*
 * Decides whether a port definition may be cut, deleted or pasted into, putting an editability
 * check in front of the inherited clipboard rules. canCut defers to canDelete, and canDelete and
 * canPaste both call the static isEditable before falling back to the superclass. Editability
 * depends on the action-definition type of the port's parent module. Port-definition parameters
 * are registered as the child node type, and no attributes are added to the copy list.
 */
package com.cyderex.ide.core.operations;

import static com.cyderex.ide.model.IActionDefinition.ActionDefinitionType.BPM_COMPLEX_GATEWAY;
import static com.cyderex.ide.model.IActionDefinition.ActionDefinitionType.BPM_CONDITIONAL_EVENT;
import static com.cyderex.ide.model.IActionDefinition.ActionDefinitionType.BPM_DISTRIBUTION_POLICY;
import static com.cyderex.ide.model.IActionDefinition.ActionDefinitionType.BPM_SERVICE_TASK;
import static com.cyderex.ide.model.IActionDefinition.ActionDefinitionType.GENERIC;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.operations.ClipboardElementSet;
import com.cyderex.commons.mf.operations.IClipboardAttributeDescriptor;
import com.cyderex.commons.mf.operations.IMFClipboardHandler;
import com.cyderex.ide.model.IActionDefinition;
import com.cyderex.ide.model.IActionDefinition.ActionDefinitionType;
import com.cyderex.ide.model.IErrorPortDefinition;
import com.cyderex.ide.model.IGenericModuleDefinition;
import com.cyderex.ide.model.IInputPortDefinition;
import com.cyderex.ide.model.IPortDefinition;
import com.cyderex.ide.model.IPortDefinitionParameter;

import java.util.List;
import java.util.Map;
import java.util.Set;

public abstract class AbstractPortDefinitionClipboardHandler extends AbstractInteractionModelElementClipboardHandler {

    public AbstractPortDefinitionClipboardHandler(Map<Class<? extends IMFElement>, IMFClipboardHandler> handlerMap, Class<? extends IMFElement> expectedClass) {
        super(handlerMap, expectedClass);
    }

    @Override
    void fillChildNodeTypesMap(Map<String, Class<? extends IMFElement>> childNodeTypesMap) {
        addChildNodeType(childNodeTypesMap, IPortDefinitionParameter.class);
    }

    @Override
    void fillAttributesToCopy(List<IClipboardAttributeDescriptor> attributesToCopy) {
    }

    public final boolean canCut(IMFElement sourceElem, Set<IMFElement> backRefsInSelectedRegion) {
        return canDelete(sourceElem, backRefsInSelectedRegion);
    }

    @Override
    public final boolean canDelete(IMFElement element, Set<IMFElement> backRefsInSelectedRegion) {
        // Input port definitions can never be deleted or cut, whether or not they are editable.
        if (element instanceof IInputPortDefinition) {
            return false;
        }

        // The cast requires a port definition; any other element throws a ClassCastException here.
        if (!isEditable((IPortDefinition<?>) element)) {
            return false;
        }

        return super.canDelete(element, backRefsInSelectedRegion);
    }

    /**
     * Returns true for null and for ports whose parent is not an action definition; otherwise the
     * parent's type decides. For example, an error port on a BPM service task gives false, while
     * the task's other ports give true.
     */
    public static boolean isEditable(IPortDefinition<?> portDefinition) {
        if (portDefinition == null) return true;
        IGenericModuleDefinition<?> parent = portDefinition.getParentGenericModuleDefinition();
        if (!(parent instanceof IActionDefinition)) {
            return true;
        }

        IActionDefinition actionDefinition = (IActionDefinition) parent;
        ActionDefinitionType type = actionDefinition.getActionDefinitionType();
        if (GENERIC == type) {
            return true;
        }

        if (BPM_SERVICE_TASK == type) {
            if (portDefinition instanceof IErrorPortDefinition) {
                return false;
            }

            return true;
        }

        if (BPM_DISTRIBUTION_POLICY == type) {
            return false;
        }

        if (BPM_CONDITIONAL_EVENT == type) {
            return false;
        }

        // On a complex gateway only input ports are editable, so any port that is not an input
        // port gives false.
        if (BPM_COMPLEX_GATEWAY == type) {
            if (portDefinition instanceof IInputPortDefinition) {
                return true;
            }

            return false;
        }

        // Any type not tested above, including a null type, ends here and aborts the clipboard
        // check.
        throw new RuntimeException("Unsupported type " + type);
    }

    @Override
    public final boolean canPaste(IMFElement target, ClipboardElementSet copiedElements) {
        // Pasting into a non-editable port is refused before the inherited checks run; as in
        // canDelete, the target must be a port definition.
        if (!isEditable((IPortDefinition<?>) target)) {
            return false;
        }

        return super.canPaste(target, copiedElements);
    }
}
