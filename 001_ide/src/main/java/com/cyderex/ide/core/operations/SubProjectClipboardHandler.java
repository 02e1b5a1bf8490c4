/*
 * Clipboard handler for sub-project elements that declares three attributes to carry: the project
 * id, the nature and a boolean default flag. It still refuses every clipboard action, since the
 * copy, cut and paste checks all return false whatever the element, selection or copied set. No
 * child tag types are registered.
 */
package com.cyderex.ide.core.operations;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.MFCommonPropertyGroup;
import com.cyderex.commons.mf.modeldoc.ModelDocAttributeType;
import com.cyderex.commons.mf.operations.ClipboardAttributeDescriptor;
import com.cyderex.commons.mf.operations.ClipboardBooleanAttributeDescriptor;
import com.cyderex.commons.mf.operations.ClipboardElementSet;
import com.cyderex.commons.mf.operations.IClipboardAttributeDescriptor;
import com.cyderex.commons.mf.operations.IMFClipboardHandler;

import java.util.List;
import java.util.Map;
import java.util.Set;

public final class SubProjectClipboardHandler
        extends AbstractWebMLElementClipboardHandler {
    
    public SubProjectClipboardHandler(
            Map<Class<? extends IMFElement>, IMFClipboardHandler> clipboardHandlers,
            Class<? extends IMFElement> relatedType) {
        super(clipboardHandlers, relatedType);
    }

    @Override
    void fillChildNodeTypesMap(Map<String, Class<? extends IMFElement>> childTypesByTagName) {
        // no child types to register here
    }

    @Override
    void fillAttributesToCopy(List<IClipboardAttributeDescriptor> attributesToCopy) {
        // The default flag uses the boolean descriptor, while the project id and nature are plain
        // general attributes.
        attributesToCopy.add(new ClipboardAttributeDescriptor("projectId", "Project Id", ModelDocAttributeType.GENERAL, MFCommonPropertyGroup.GENERAL));
        attributesToCopy.add(new ClipboardAttributeDescriptor("natureId", "Nature", ModelDocAttributeType.GENERAL, MFCommonPropertyGroup.GENERAL));
        attributesToCopy.add(new ClipboardBooleanAttributeDescriptor("default", "Default", ModelDocAttributeType.GENERAL, MFCommonPropertyGroup.GENERAL));
    }

    /**
     * Returns false for every element and selection, so a sub project never qualifies for copying
     * here.
     */
    public boolean canCopy(IMFElement element, Set<IMFElement> allSelectedElements) {
            return false;
    }

    public boolean canCut(IMFElement element, Set<IMFElement> allSelectedElements) {
            return false;
    }

    /**
     * Nothing is ever accepted as a paste into a sub project, regardless of the copied elements.
     */
    @Override
    public boolean canPaste(IMFElement targetElem,
            ClipboardElementSet copiedElements) {
        return false;
    }

}
