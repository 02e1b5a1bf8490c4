/*
 * Clipboard handler for a screen set container that extends the inherited copy configuration. It
 * adds the style property to the copied attributes, the operations type to the required children
 * and the generic system event type to the public types, each after the superclass has filled its
 * own entries. Links of these elements are never shown in diagrams.
 */
package com.cyderex.ide.core.operations;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.operations.IClipboardAttributeDescriptor;
import com.cyderex.commons.mf.operations.IMFClipboardHandler;
import com.cyderex.ide.model.IGenericSystemEvent;
import com.cyderex.ide.model.IOperations;

import java.util.List;
import java.util.Map;
import java.util.Set;

public final class ScreenSetClipboardHandler extends AbstractContainerClipboardHandler {

    public ScreenSetClipboardHandler(Map<Class<? extends IMFElement>, IMFClipboardHandler> handlers, Class<? extends IMFElement> publicType) {
        super(handlers, publicType);
    }

    @Override
    void fillAttributesToCopy(List<IClipboardAttributeDescriptor> writeAttributeList) {
        super.fillAttributesToCopy(writeAttributeList);
        writeAttributeList.add(STYLE_PROPERTY);
    }

    @Override
    void fillRequiredChildNodeTypes(Set<Class<? extends IMFElement>> requiredChildNodeTypes) {
        super.fillRequiredChildNodeTypes(requiredChildNodeTypes);
        requiredChildNodeTypes.add(IOperations.class);
    }

    @Override
    protected void fillCustomPublicTypes(Set<Class<? extends IMFElement>> publicTypes) {
        super.fillCustomPublicTypes(publicTypes);
        publicTypes.add(IGenericSystemEvent.class);
    }

    @Override
    public boolean showLinksInDiagram(IMFElement elem) {
        return false;
    }

}
