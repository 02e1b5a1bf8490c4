/*
 * Lists which attributes an operation unit carries when it is copied and pasted, and which of them
 * hold id references. Both lists are static and built once at class load, and the getters return
 * them directly.
 */
package com.cyderex.ide.core.operations;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.modeldoc.ModelDocAttributeType;
import com.cyderex.commons.mf.operations.ClipboardAttributeDescriptor;
import com.cyderex.commons.mf.operations.ClipboardBooleanAttributeDescriptor;
import com.cyderex.commons.mf.operations.ClipboardIdRefsAttributeDescriptor;
import com.cyderex.commons.mf.operations.IClipboardAttributeDescriptor;
import com.cyderex.commons.mf.operations.IMFClipboardHandler;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class OperationUnitClipboardHandler extends AbstractUnitClipboardHandler {
    private static final List<IClipboardAttributeDescriptor> ATTRIBUTES_TO_COPY = new ArrayList();
    /**
     * Filled from ATTRIBUTES_TO_COPY by the last step of the static block, not by direct adds.
     */
    private static final List<ClipboardIdRefsAttributeDescriptor> IDREFS_ATTRIBUTES = new ArrayList();

    public OperationUnitClipboardHandler(Map<Class<? extends IMFElement>, IMFClipboardHandler> handlers, Class<? extends IMFElement> publicType) {
        super(handlers, publicType);
    }

    @Override
    public List<ClipboardIdRefsAttributeDescriptor> getIdRefsAttributeDescriptors() {
        return IDREFS_ATTRIBUTES;
    }

    @Override
    public List<IClipboardAttributeDescriptor> getAttributesToCopy() {
        return ATTRIBUTES_TO_COPY;
    }

    static {
        // The name comes first, and the x/y position descriptors are appended last.
        ATTRIBUTES_TO_COPY.add(NAME_ATTRIBUTE_TO_COPY);
        // These four boolean flags are in the GENERAL group; the icon and show-content entries
        // below belong to the APPEARANCE group.
        ATTRIBUTES_TO_COPY.add(new ClipboardBooleanAttributeDescriptor("landmark", "Landmark", ModelDocAttributeType.GENERAL));
        ATTRIBUTES_TO_COPY.add(new ClipboardBooleanAttributeDescriptor("protected", "Protected", ModelDocAttributeType.GENERAL));
        ATTRIBUTES_TO_COPY.add(new ClipboardBooleanAttributeDescriptor("secure", "Secure", ModelDocAttributeType.GENERAL));
        ATTRIBUTES_TO_COPY.add(new ClipboardBooleanAttributeDescriptor("customDescriptor", "Custom Descriptor", ModelDocAttributeType.GENERAL));
        ATTRIBUTES_TO_COPY.add(new ClipboardAttributeDescriptor("customURLName", "Custom URL Name", ModelDocAttributeType.GENERAL));
        ATTRIBUTES_TO_COPY.add(new ClipboardAttributeDescriptor("gr:icon", "Icon", ModelDocAttributeType.APPEARANCE));
        ATTRIBUTES_TO_COPY.add(new ClipboardBooleanAttributeDescriptor("gr:showContent", "Show Content", ModelDocAttributeType.APPEARANCE));
        ATTRIBUTES_TO_COPY.addAll(XY_ATTRIBUTES_TO_COPY);
        // This call has to stay after every add above, because it reads the finished attribute
        // list to fill IDREFS_ATTRIBUTES; an entry added after it would not be scanned.
        extractIdRefAttributeDescriptors(ATTRIBUTES_TO_COPY, IDREFS_ATTRIBUTES);
    }
}
