/*
 * Defines copy and paste of an operation group: the name, transaction, protected, hide and
 * position attributes are copied, and child elements map to operation unit lists, KO links,
 * properties and comments. The public types are widened with IOperationUnit. After a paste,
 * fixElementToPaste drops the landmark of an operation unit when the destination sits two levels
 * below a port or job.
 */
package com.cyderex.ide.core.operations;

import com.cyderex.commons.internal.mf.MFElement;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.modeldoc.ModelDocAttributeType;
import com.cyderex.commons.mf.operations.ClipboardBooleanAttributeDescriptor;
import com.cyderex.commons.mf.operations.IClipboardAttributeDescriptor;
import com.cyderex.commons.mf.operations.IMFClipboardHandler;
import com.cyderex.commons.startup.commons.Pair;
import com.cyderex.ide.model.IComment;
import com.cyderex.ide.model.IJob;
import com.cyderex.ide.model.IKOLink;
import com.cyderex.ide.model.IOperationUnit;
import com.cyderex.ide.model.IOperationUnits;
import com.cyderex.ide.model.IPort;
import com.cyderex.ide.model.IProperty;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;

public class OperationGroupClipboardHandler extends AbstractContainerClipboardHandler {

    /**
     * The LinkedHashMap keeps the four child names in the order they are put below.
     */
    private static final Map<String, Class<? extends IMFElement>> CHILD_NODE_TYPES = new LinkedHashMap<String, Class<? extends IMFElement>>();
    private static final List<IClipboardAttributeDescriptor> ATTRIBUTES_TO_COPY = new ArrayList<IClipboardAttributeDescriptor>();
    
    static {
        ATTRIBUTES_TO_COPY.add(NAME_ATTRIBUTE_TO_COPY);
        ATTRIBUTES_TO_COPY.add(new ClipboardBooleanAttributeDescriptor("transaction", "Transaction", ModelDocAttributeType.GENERAL));
        ATTRIBUTES_TO_COPY.add(new ClipboardBooleanAttributeDescriptor("protected", "Protected", ModelDocAttributeType.GENERAL));
        ATTRIBUTES_TO_COPY.add(new ClipboardBooleanAttributeDescriptor("gr:hide", "Hide", ModelDocAttributeType.APPEARANCE));
        ATTRIBUTES_TO_COPY.addAll(XY_ATTRIBUTES_TO_COPY);
        
        CHILD_NODE_TYPES.put("OperationUnits", IOperationUnits.class);
        CHILD_NODE_TYPES.put("KOLink", IKOLink.class);
        CHILD_NODE_TYPES.put("Property", IProperty.class);
        CHILD_NODE_TYPES.put("Comment", IComment.class);
    }

    public OperationGroupClipboardHandler(Map<Class<? extends IMFElement>, IMFClipboardHandler> handlers,
			Class<? extends IMFElement> publicType) {
		super(handlers, publicType);
	}

    public Map<String, Class<? extends IMFElement>> getChildNodeTypesMap() {
        return CHILD_NODE_TYPES;
    }

    @Override
    public List<IClipboardAttributeDescriptor> getAttributesToCopy() {
        return ATTRIBUTES_TO_COPY;
    }

    @Override
    final public Set<Class<? extends IMFElement>> getPublicTypes() {
        // Adds IOperationUnit to the set returned by the superclass, in place.
        Set<Class<? extends IMFElement>> res = super.getPublicTypes();
        res.add(IOperationUnit.class);
        return res;
    }

    @Override
    protected void fixElementToPaste(Pair<IMFElement, IMFElement> pair) {
        IMFElement newElem = pair.first;
        IMFElement newParent = pair.second;
        // Acts only on an operation unit that has a parent and a landmark value that is neither
        // empty nor whitespace; anything else is left as pasted.
        if((newElem instanceof IOperationUnit)
                && newParent != null
                && !StringUtils.isBlank(newElem.valueOf("@landmark"))) {
            // Climbs from the paste parent; if that parent is already at the top, nothing changes.
            newParent = newParent.getParentElement();
            if(newParent == null) {
                return;
            }
            // Example: for a paste parent P whose parent is Q and whose grandparent is R, the
            // landmark is set to null only when R is an IPort or IJob. A null R fails both
            // instanceof tests, so the landmark stays.
            newParent = newParent.getParentElement();
            if(newParent instanceof IPort || newParent instanceof IJob) {
                ((MFElement)newElem).setAttribute("landmark", null);
            }
        }
    }

    public String getXPathCondition() {
        // XPath test that matches only when the context node itself is named OperationGroup.
        return "self::OperationGroup";
    }
}
