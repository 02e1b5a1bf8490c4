/*
 * Describes copy and paste for a deployment plan. It copies the name and the taskOrder attribute,
 * and allows DeploymentTask, Property and Comment children. After both lists are filled, the
 * static block derives a public label map from the descriptor list. The ordering descriptor and
 * its label are therefore visible to other classes. The can-delete, can-cut and can-copy checks
 * accept everything.
 */
package com.cyderex.ide.core.operations;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.modeldoc.ModelDocAttributeType;
import com.cyderex.commons.mf.operations.ClipboardOrderAttributeDescriptor;
import com.cyderex.commons.mf.operations.IClipboardAttributeDescriptor;
import com.cyderex.commons.mf.operations.IMFClipboardHandler;
import com.cyderex.ide.model.IComment;
import com.cyderex.ide.model.IDeploymentTask;
import com.cyderex.ide.model.IProperty;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class DeploymentPlanClipboardHandler extends AbstractWebMLElementClipboardHandler {
    private static final Map<String, Class<? extends IMFElement>> CHILD_NODE_TYPES = new LinkedHashMap<String, Class<? extends IMFElement>>();
    private static final List<IClipboardAttributeDescriptor> ATTRIBUTES_TO_COPY = new ArrayList<IClipboardAttributeDescriptor>();

    static {
        ATTRIBUTES_TO_COPY.add(NAME_ATTRIBUTE_TO_COPY);
        // taskOrder is a space-separated list of task ids. It uses the ordering descriptor, whose
        // third argument is passed as null.
        ATTRIBUTES_TO_COPY.add(new ClipboardOrderAttributeDescriptor("taskOrder", "Tasks", null, ModelDocAttributeType.GENERAL));

        CHILD_NODE_TYPES.put("DeploymentTask", IDeploymentTask.class);
        CHILD_NODE_TYPES.put("Property", IProperty.class);
        CHILD_NODE_TYPES.put("Comment", IComment.class);
        // Must run after every descriptor has been added, or the map would miss labels. A field
        // assigned in the static block may be declared textually later, since only its use, not
        // its assignment, is restricted by forward-reference rules.
        LABEL_MAP = extractLabelMap(ATTRIBUTES_TO_COPY);
    }

	/**
	 * Filled once in the static block from ATTRIBUTES_TO_COPY by extractLabelMap.
	 */
	public static final Map<String, String> LABEL_MAP;

    public DeploymentPlanClipboardHandler(Map<Class<? extends IMFElement>, IMFClipboardHandler> handlers, Class<? extends IMFElement> publicType) {
        super(handlers, publicType);
    }

    public boolean canDelete(IMFElement elem, Set<IMFElement> selection) {
        return true;
    }

    public boolean canCut(IMFElement elem, Set<IMFElement> elems) {
        return true;
    }

    /**
     * Returns true whatever the element or selection is.
     */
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
