/*
 * Describes how an operation module is copied and pasted: which attributes travel with it, which
 * child element names it may hold, which child is required, and which XPath test picks it out. The
 * lookup tables are static and filled once when the class loads. The getters hand out those same
 * shared collections rather than copies, so a change made through any one of them would affect
 * every instance.
 */
package com.cyderex.ide.core.operations;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.modeldoc.ModelDocAttributeType;
import com.cyderex.commons.mf.operations.ClipboardAttributeDescriptor;
import com.cyderex.commons.mf.operations.ClipboardIdRefsAttributeDescriptor;
import com.cyderex.commons.mf.operations.IClipboardAttributeDescriptor;
import com.cyderex.commons.mf.operations.IMFClipboardHandler;
import com.cyderex.ide.model.IComment;
import com.cyderex.ide.model.IOperationGroup;
import com.cyderex.ide.model.IOperationModule;
import com.cyderex.ide.model.IOperationUnit;
import com.cyderex.ide.model.IOperationUnits;
import com.cyderex.ide.model.IProperty;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class OperationModuleClipboardHandler extends AbstractModuleClipboardHandler {
    /**
     * Allowed child element names mapped to their model types; the linked map keeps the order
     * OperationGroup, OperationUnits, Property, Comment in which they are put below.
     */
    private static final Map<String, Class<? extends IMFElement>> CHILD_NODE_TYPES = new LinkedHashMap();
    /**
     * Holds just one entry, OperationUnits, the child a pasted module must have.
     */
    private static final Map<String, Class<? extends IMFElement>> REQUIRED_CHILD_NODE_TYPES = new HashMap();
    private static final List<IClipboardAttributeDescriptor> ATTRIBUTES_TO_COPY = new ArrayList();

    public OperationModuleClipboardHandler(Map<Class<? extends IMFElement>, IMFClipboardHandler> handlers, Class<? extends IMFElement> publicType) {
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
        // Adds IOperationUnit to the set the superclass returns, so operation units are also
        // reported as public types of this handler.
        Set<Class<? extends IMFElement>> res = super.getPublicTypes();
        res.add(IOperationUnit.class);
        return res;
    }

    /**
     * XPath test that is true only when the context node is an element named OperationModule.
     */
    public String getXPathCondition() {
        return "self::OperationModule";
    }

    static {
        // Copy order: name, running profiles as id references, the descriptors derived from
        // IOperationModule, icon, then the x/y position attributes.
        ATTRIBUTES_TO_COPY.add(NAME_ATTRIBUTE_TO_COPY);
        ATTRIBUTES_TO_COPY.add(new ClipboardIdRefsAttributeDescriptor("runningProfiles", "Running Profiles", ModelDocAttributeType.GENERAL));
        ATTRIBUTES_TO_COPY.addAll(getAttributeDescriptors(IOperationModule.class));
        ATTRIBUTES_TO_COPY.add(new ClipboardAttributeDescriptor("gr:icon", "Icon", ModelDocAttributeType.APPEARANCE));
        ATTRIBUTES_TO_COPY.addAll(XY_ATTRIBUTES_TO_COPY);
        CHILD_NODE_TYPES.put("OperationGroup", IOperationGroup.class);
        CHILD_NODE_TYPES.put("OperationUnits", IOperationUnits.class);
        CHILD_NODE_TYPES.put("Property", IProperty.class);
        CHILD_NODE_TYPES.put("Comment", IComment.class);
        REQUIRED_CHILD_NODE_TYPES.put("OperationUnits", IOperationUnits.class);
    }
}
