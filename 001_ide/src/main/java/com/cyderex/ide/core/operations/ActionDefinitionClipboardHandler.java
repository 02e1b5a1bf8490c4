/*
 * Clipboard handler for action definitions. It extends the module-definition handler with
 * action-specific attributes, port-definition child types, a required Operations child, and the
 * web project's action definitions bag as the place definitions live. It also limits which port
 * types can be pasted. canPaste rejects the paste when any copied port definition is not editable
 * for the target definition's type, as decided by hasEditablePorts, and only then defers to the
 * inherited checks.
 */
package com.cyderex.ide.core.operations;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.MFCommonPropertyGroup;
import com.cyderex.commons.mf.modeldoc.ModelDocAttributeType;
import com.cyderex.commons.mf.operations.ClipboardAttributeDescriptor;
import com.cyderex.commons.mf.operations.ClipboardBooleanAttributeDescriptor;
import com.cyderex.commons.mf.operations.ClipboardElement;
import com.cyderex.commons.mf.operations.ClipboardElementSet;
import com.cyderex.commons.mf.operations.ClipboardIdRefsAttributeDescriptor;
import com.cyderex.commons.mf.operations.IClipboardAttributeDescriptor;
import com.cyderex.commons.mf.operations.IMFClipboardHandler;
import com.cyderex.ide.model.IActionDefinition;
import com.cyderex.ide.model.IDefinitionsBag;
import com.cyderex.ide.model.IErrorPortDefinition;
import com.cyderex.ide.model.IInputPortDefinition;
import com.cyderex.ide.model.IOperations;
import com.cyderex.ide.model.IPortDefinition;
import com.cyderex.ide.model.ISetContextEvent;
import com.cyderex.ide.model.ISuccessPortDefinition;
import com.cyderex.ide.model.IWebProject;

import java.util.List;
import java.util.Map;
import java.util.Set;

public final class ActionDefinitionClipboardHandler extends AbstractModuleDefinitionClipboardHandler {

    /**
     * Boolean "transaction" attribute of an action definition.
     */
    public static final IClipboardAttributeDescriptor TRANSACTION = new ClipboardBooleanAttributeDescriptor("transaction",
            "Transaction",
            ModelDocAttributeType.GENERAL,
            MFCommonPropertyGroup.GENERAL);

    /**
     * Id-reference descriptors for the attributes naming the default success and default error
     * port definitions.
     */
    public static final IClipboardAttributeDescriptor DEFAULT_SUCCESS_PORT_DEFINITION = new ClipboardIdRefsAttributeDescriptor("defaultSuccessPortDefinition",
            "Default Success Port Definition",
            true,
            ModelDocAttributeType.GENERAL,
            MFCommonPropertyGroup.GENERAL);

    public static final IClipboardAttributeDescriptor DEFAULT_ERROR_PORT_DEFINITION = new ClipboardIdRefsAttributeDescriptor("defaultErrorPortDefinition",
            "Default Error Port Definition",
            true,
            ModelDocAttributeType.GENERAL,
            MFCommonPropertyGroup.GENERAL);

    public static final IClipboardAttributeDescriptor TYPE_PROPERTY = new ClipboardAttributeDescriptor("type",
            "Type",
            ModelDocAttributeType.GENERAL,
            MFCommonPropertyGroup.GENERAL);

    public ActionDefinitionClipboardHandler(final Map<Class<? extends IMFElement>, IMFClipboardHandler> handlers, final Class<? extends IMFElement> publicType) {
        super(handlers, publicType);
    }

    @Override
    void fillAttributesToCopy(final List<IClipboardAttributeDescriptor> list) {
        super.fillAttributesToCopy(list);
        list.add(TRANSACTION);
        list.add(DEFAULT_SUCCESS_PORT_DEFINITION);
        list.add(DEFAULT_ERROR_PORT_DEFINITION);
        list.add(TYPE_PROPERTY);
        // Reuses the shared icon descriptor, so icons are copied the same way as for other
        // web-model elements.
        list.add(AbstractWebMLElementClipboardHandler.ICON_PROPERTY);
    }

    @Override
    void fillChildNodeTypesMap(final Map<String, Class<? extends IMFElement>> map) {
        super.fillChildNodeTypesMap(map);
        // Input, success and error port definitions are the child node types an action definition
        // may carry in the clipboard.
        addChildNodeType(map, IInputPortDefinition.class);
        addChildNodeType(map, ISuccessPortDefinition.class);
        addChildNodeType(map, IErrorPortDefinition.class);
    }

    @Override
    void fillRequiredChildNodeTypes(final Set<Class<? extends IMFElement>> set) {
        super.fillRequiredChildNodeTypes(set);
        // Every action definition is required to have an Operations child.
        set.add(IOperations.class);
    }

    @Override
    protected void fillCustomPublicTypes(final Set<Class<? extends IMFElement>> types) {
        super.fillCustomPublicTypes(types);
        // Set-context events are also accepted as public types for this handler.
        types.add(ISetContextEvent.class);
    }

    @Override
    protected IDefinitionsBag getDefinitionsBag(final IWebProject webProject) {
        return webProject.getActionDefinitionsBag();
    }

    /**
     * Convenience overload that reads the type from the definition itself.
     */
    public static boolean hasEditablePorts(final IActionDefinition actionDefinition, final Class<? extends IPortDefinition<?>> publicType) {
        return hasEditablePorts(actionDefinition.getActionDefinitionType(), publicType);
    }

    /**
     * Editability depends on the definition type. GENERIC allows every port type. The
     * service-task, distribution-policy and conditional-event BPM types allow none. The complex
     * gateway allows only success ports: for example, ISuccessPortDefinition gives true and
     * IErrorPortDefinition gives false. Any other type, including null, throws a RuntimeException.
     */
    public static boolean hasEditablePorts(final IActionDefinition.ActionDefinitionType type, final Class<? extends IPortDefinition<?>> publicType) {
        if (IActionDefinition.ActionDefinitionType.GENERIC == type) {
            return true;
        } else if (IActionDefinition.ActionDefinitionType.BPM_SERVICE_TASK == type) {
            return false;
        } else if (IActionDefinition.ActionDefinitionType.BPM_DISTRIBUTION_POLICY == type) {
            return false;
        } else if (IActionDefinition.ActionDefinitionType.BPM_CONDITIONAL_EVENT == type) {
            return false;
        } else if (IActionDefinition.ActionDefinitionType.BPM_COMPLEX_GATEWAY == type) {
            if (publicType == ISuccessPortDefinition.class) {
                return true;
            } else {
                return false;
            }
        } else {
            throw new RuntimeException("Unsupported type " + type);
        }
    }

    @Override
    public final boolean canPaste(final IMFElement targetElem, final ClipboardElementSet copiedElements) {
        // Only copied elements whose type is a port definition are checked; all other copied
        // elements are passed through to the inherited check.
        for (ClipboardElement e : copiedElements.elements) {
            if (IPortDefinition.class.isAssignableFrom(e.type)) {
                @SuppressWarnings("unchecked")
                Class<? extends IPortDefinition<?>> publicType = (Class<? extends IPortDefinition<?>>) e.type;
                // The target is cast to IActionDefinition, so this handler expects paste targets
                // of that type.
                if (!hasEditablePorts((IActionDefinition) targetElem, publicType)) {
                    return false;
                }
            }
        }
        return super.canPaste(targetElem, copiedElements);
    }
}
