/*
 * Clipboard handler for component computations that copies the referenced component id and the
 * mode, and no child elements.
 */
package com.cyderex.ide.core.operations;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.operations.ClipboardAttributeDescriptor;
import com.cyderex.commons.mf.operations.ClipboardIdRefsAttributeDescriptor;
import com.cyderex.commons.mf.operations.IClipboardAttributeDescriptor;
import com.cyderex.commons.mf.operations.IMFClipboardHandler;
import com.cyderex.ide.core.modeldoc.WebMLDocAttributeType;
import com.cyderex.ide.model.WebMLPropertyGroup;

import java.util.List;
import java.util.Map;

public final class ComponentComputationClipboardHandler extends ModifiableWithoutIdClipboardHandler {

    public ComponentComputationClipboardHandler(Map<Class<? extends IMFElement>, IMFClipboardHandler> handlers, Class<? extends IMFElement> publicType) {
        super(handlers, publicType);
    }

    @Override
    void fillAttributesToCopy(List<IClipboardAttributeDescriptor> list) {
        // The component id is copied as an id-reference attribute with the flag set to true; mode
        // is copied as plain text, and both go in the AJAX group.
        list.add(new ClipboardIdRefsAttributeDescriptor("componentId", "Component", true, WebMLDocAttributeType.AJAX, WebMLPropertyGroup.AJAX));
        list.add(new ClipboardAttributeDescriptor("mode", "Mode", WebMLDocAttributeType.AJAX, WebMLPropertyGroup.AJAX));
    }

    /**
     * Left empty, so no child element types are copied.
     */
    @Override
    void fillChildNodeTypesMap(Map<String, Class<? extends IMFElement>> map) {
    }

}
