/*
 * Clipboard handler for bundle keys that adds no child node types and no attributes to copy on top
 * of what its unmodifiable, id-less base class provides.
 */
package com.cyderex.ide.core.operations;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.operations.IClipboardAttributeDescriptor;
import com.cyderex.commons.mf.operations.IMFClipboardHandler;

import java.util.List;
import java.util.Map;

public final class BundleKeyClipboardHandler extends UnmodifiableWithoutIdClipboardHandler {

    public BundleKeyClipboardHandler(Map<Class<? extends IMFElement>, IMFClipboardHandler> handlers, Class<? extends IMFElement> publicType) {
        super(handlers, publicType);
    }

    /**
     * Left empty, so no child element types are registered here.
     */
    @Override
    void fillChildNodeTypesMap(Map<String, Class<? extends IMFElement>> map) {
    }

    @Override
    void fillAttributesToCopy(List<IClipboardAttributeDescriptor> list) {
    }

}
