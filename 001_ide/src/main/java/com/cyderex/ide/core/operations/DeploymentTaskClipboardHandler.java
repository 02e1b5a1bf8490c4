/*
 * Describes copy and paste for a deployment task. The attribute list is the union of the
 * properties of every deployment task type, led by type, so a copy keeps the values of any task
 * type. Each property supplies its own descriptor. If two types share an attribute name, the
 * descriptor seen first in values() order is kept. No child node types are registered.
 */
package com.cyderex.ide.core.operations;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.modeldoc.ModelDocAttributeType;
import com.cyderex.commons.mf.operations.ClipboardAttributeDescriptor;
import com.cyderex.commons.mf.operations.IClipboardAttributeDescriptor;
import com.cyderex.commons.mf.operations.IMFClipboardHandler;
import com.cyderex.ide.core.DeploymentTaskType;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class DeploymentTaskClipboardHandler extends AbstractWebMLElementClipboardHandler {
    /**
     * Nothing is ever put into this map, so tasks declare no child node types.
     */
    private static final Map<String, Class<? extends IMFElement>> CHILD_NODE_TYPES = new LinkedHashMap<String, Class<? extends IMFElement>>();
    private static final List<IClipboardAttributeDescriptor> ATTRIBUTES_TO_COPY = new ArrayList<IClipboardAttributeDescriptor>();

    static {
        // type comes first, since it decides which of the later attributes the task actually uses.
        ATTRIBUTES_TO_COPY.add(new ClipboardAttributeDescriptor("type", "Type", ModelDocAttributeType.GENERAL));

        // Tracks attribute names already added, so a name shared by several task types is added
        // only once.
        Set<String> visitedAttrNames = new HashSet<String>();

        for (DeploymentTaskType type : DeploymentTaskType.values()) {
            for (DeploymentTaskType.Property prop : type.getProperties()) {
                // A descriptor is created for every property, even ones then dropped as
                // duplicates, because its attribute name is needed for the check.
                IClipboardAttributeDescriptor attrDescr = prop.createClipboardAttributeDescriptor();
                String attrName = attrDescr.getAttributeName();
                if (!visitedAttrNames.contains(attrName)) {
                    ATTRIBUTES_TO_COPY.add(attrDescr);
                    visitedAttrNames.add(attrName);
                }
            }
        }
    }

    public DeploymentTaskClipboardHandler(Map<Class<? extends IMFElement>, IMFClipboardHandler> handlers, Class<? extends IMFElement> publicType) {
        super(handlers, publicType);
    }

    public boolean canDelete(IMFElement elem, Set<IMFElement> selection) {
        return true;
    }

    public boolean canCut(IMFElement elem, Set<IMFElement> elems) {
        return true;
    }

    public boolean canCopy(IMFElement elem, Set<IMFElement> elems) {
        return true;
    }

    public Map<String, Class<? extends IMFElement>> getChildNodeTypesMap() {
        return CHILD_NODE_TYPES;
    }

    @Override
    public List<IClipboardAttributeDescriptor> getAttributesToCopy() {
        return ATTRIBUTES_TO_COPY;
    }
}
