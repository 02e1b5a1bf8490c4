/*
 * Clipboard handler for sub-event elements that adds neither copied attributes nor child tag
 * types, so all its behavior comes from the inherited sub-event handler base.
 */
package com.cyderex.ide.core.operations;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.operations.IClipboardAttributeDescriptor;
import com.cyderex.commons.mf.operations.IMFClipboardHandler;

import java.util.List;
import java.util.Map;

public final class SubEventElementClipboardHandler
    extends AbstractSubEventClipboardHandler {

    public SubEventElementClipboardHandler(
        Map<Class<? extends IMFElement>, IMFClipboardHandler> clipboardHandlers,
        Class<? extends IMFElement> relatedType) {
        super(clipboardHandlers, relatedType);
    }

    /**
     * No attributes are registered here, so this override adds nothing to the copy list.
     */
    @Override
    void fillAttributesToCopy(List<IClipboardAttributeDescriptor> attributesToCopy) {
    }

    @Override
    void fillChildNodeTypesMap(Map<String, Class<? extends IMFElement>> childTypesByTagName) {
    }

}
