/*
 * Describes how a port is copied and pasted: its attributes, its allowed and required child
 * element names, the XPath test that selects it, and a fix applied at paste time. When an element
 * is pasted, fixElementToPaste gathers the operation units it holds, whether it is a single unit,
 * an OperationUnits container or an operation group, and clears their landmark attribute. The
 * static tables are built once at class load and shared by every instance through the getters.
 */
package com.cyderex.ide.core.operations;

import com.cyderex.commons.internal.mf.MFElement;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.modeldoc.ModelDocAttributeType;
import com.cyderex.commons.mf.operations.ClipboardBooleanAttributeDescriptor;
import com.cyderex.commons.mf.operations.ClipboardIdRefsAttributeDescriptor;
import com.cyderex.commons.mf.operations.IClipboardAttributeDescriptor;
import com.cyderex.commons.mf.operations.IMFClipboardHandler;
import com.cyderex.commons.startup.commons.Pair;
import com.cyderex.ide.model.IComment;
import com.cyderex.ide.model.IOperationGroup;
import com.cyderex.ide.model.IOperationUnit;
import com.cyderex.ide.model.IOperationUnits;
import com.cyderex.ide.model.IProperty;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;

public class PortClipboardHandler extends AbstractContainerClipboardHandler {
    /**
     * Insertion-ordered map of allowed child names: OperationGroup, OperationUnits, Property,
     * Comment.
     */
    private static final Map<String, Class<? extends IMFElement>> CHILD_NODE_TYPES = new LinkedHashMap();
    /**
     * Only OperationUnits is required.
     */
    private static final Map<String, Class<? extends IMFElement>> REQUIRED_CHILD_NODE_TYPES = new HashMap();
    private static final List<IClipboardAttributeDescriptor> ATTRIBUTES_TO_COPY = new ArrayList();

    public PortClipboardHandler(Map<Class<? extends IMFElement>, IMFClipboardHandler> handlers, Class<? extends IMFElement> publicType) {
        super(handlers, publicType);
    }

    public Map<String, Class<? extends IMFElement>> getRequiredChildNodeTypesMap() {
        return REQUIRED_CHILD_NODE_TYPES;
    }

    public Map<String, Class<? extends IMFElement>> getChildNodeTypesMap() {
        return CHILD_NODE_TYPES;
    }

    @Override
    public List<IClipboardAttributeDescriptor> getAttributesToCopy() {
        return ATTRIBUTES_TO_COPY;
    }

    @Override
    public final Set<Class<? extends IMFElement>> getPublicTypes() {
        // Adds IOperationUnit to the set the superclass returns, so operation units are public
        // types here as well.
        Set<Class<? extends IMFElement>> res = super.getPublicTypes();
        res.add(IOperationUnit.class);
        return res;
    }

    @Override
    protected void fixElementToPaste(Pair<IMFElement, IMFElement> pair) {
        // Only the first element of the pair is inspected and changed.
        IMFElement newElem = pair.first;
        Set<IOperationUnit> opUnits = new HashSet<>();
        if (newElem instanceof IOperationUnit) {
            opUnits.add((IOperationUnit) newElem);
        } else if (newElem instanceof IOperationUnits) {
            // Only direct element children are taken, and any that are not operation units are
            // ignored; a container with three children, two of them operation units, yields two
            // units.
            for (IMFElement child : ((IOperationUnits) newElem).selectElements("*")) {
                if (child instanceof IOperationUnit) {
                    opUnits.add((IOperationUnit) child);
                }
            }
        } else if (newElem instanceof IOperationGroup) {
            // For a group, the units come from its operation unit list; any other element type
            // collects none, and the loop below then does nothing.
            opUnits.addAll(((IOperationGroup) newElem).getOperationUnitList());
        }
        // clear the landmark flag on every pasted operation unit
        for (IOperationUnit opUnit : opUnits) {
            // isBlank is true for a missing, empty or whitespace-only value, so only units that
            // hold a real landmark value get written.
            if (!StringUtils.isBlank(opUnit.valueOf("@landmark"))) {
                ((MFElement) opUnit).setAttribute("landmark", null);
            }
        }
    }

    /**
     * XPath test that is true only when the context node is an element named Port.
     */
    public String getXPathCondition() {
        return "self::Port";
    }

    static {
        // Copy order: name, secure flag, running profiles as id references, hide flag, then the
        // x/y position attributes.
        ATTRIBUTES_TO_COPY.add(NAME_ATTRIBUTE_TO_COPY);
        ATTRIBUTES_TO_COPY.add(new ClipboardBooleanAttributeDescriptor("secure", "Secure", ModelDocAttributeType.GENERAL));
        ATTRIBUTES_TO_COPY.add(new ClipboardIdRefsAttributeDescriptor("runningProfiles", "Running Profiles", ModelDocAttributeType.GENERAL));
        ATTRIBUTES_TO_COPY.add(new ClipboardBooleanAttributeDescriptor("gr:hide", "Hide", ModelDocAttributeType.APPEARANCE));
        ATTRIBUTES_TO_COPY.addAll(XY_ATTRIBUTES_TO_COPY);
        CHILD_NODE_TYPES.put("OperationGroup", IOperationGroup.class);
        CHILD_NODE_TYPES.put("OperationUnits", IOperationUnits.class);
        CHILD_NODE_TYPES.put("Property", IProperty.class);
        CHILD_NODE_TYPES.put("Comment", IComment.class);
        REQUIRED_CHILD_NODE_TYPES.put("OperationUnits", IOperationUnits.class);
    }
}
