/*
 * Describes copy and paste for a deployment configuration element. Its attribute list starts with
 * the name and then reuses the web project handler's fill routine, so both handlers draw on one
 * source for those attributes. The currentRunningProfile reference comes last. The child map lists
 * database and SMTP server configurations, properties and comments, in that order. Both tables are
 * static and shared by every instance. The can-delete, can-cut and can-copy checks accept
 * everything.
 */
package com.cyderex.ide.core.operations;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.modeldoc.ModelDocAttributeType;
import com.cyderex.commons.mf.operations.ClipboardIdRefsAttributeDescriptor;
import com.cyderex.commons.mf.operations.IClipboardAttributeDescriptor;
import com.cyderex.commons.mf.operations.IMFClipboardHandler;
import com.cyderex.ide.model.IComment;
import com.cyderex.ide.model.IDatabaseConfiguration;
import com.cyderex.ide.model.IProperty;
import com.cyderex.ide.model.ISMTPServerConfiguration;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class DeploymentConfigurationClipboardHandler extends AbstractWebMLElementClipboardHandler {
    private static final Map<String, Class<? extends IMFElement>> CHILD_NODE_TYPES = new LinkedHashMap<String, Class<? extends IMFElement>>();
    private static final List<IClipboardAttributeDescriptor> ATTRIBUTES_TO_COPY = new ArrayList<IClipboardAttributeDescriptor>();

    static {
        ATTRIBUTES_TO_COPY.add(NAME_ATTRIBUTE_TO_COPY);
        // Delegates to the web project handler's fill routine and passes a one-element set naming
        // enableProjectDependencies. How that set changes what is added is decided inside that
        // routine.
        WebProjectClipboardHandler.fillAttributesToCopy(ATTRIBUTES_TO_COPY, Collections.singleton("enableProjectDependencies"));
        // Added after the delegated attributes, so it always ends the list. It is an id reference,
        // so it uses the id-refs descriptor.
        ATTRIBUTES_TO_COPY.add(new ClipboardIdRefsAttributeDescriptor("currentRunningProfile", "current Running Profile", ModelDocAttributeType.GENERAL));

        // The insertion order here is the order the LinkedHashMap iterates in.
        CHILD_NODE_TYPES.put("DatabaseConfiguration", IDatabaseConfiguration.class);
        CHILD_NODE_TYPES.put("SMTPServerConfiguration", ISMTPServerConfiguration.class);
        CHILD_NODE_TYPES.put("Property", IProperty.class);
        CHILD_NODE_TYPES.put("Comment", IComment.class);
    }

    public DeploymentConfigurationClipboardHandler(Map<Class<? extends IMFElement>, IMFClipboardHandler> handlers, Class<? extends IMFElement> publicType) {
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
