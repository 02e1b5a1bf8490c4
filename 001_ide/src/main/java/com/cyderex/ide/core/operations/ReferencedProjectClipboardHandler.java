/*
 * Clipboard handler for referenced-project elements. The handlers map and public type go to the
 * base constructor. It declares no child node types and lists natureId as the only attribute to
 * copy. Its canCopy, canCut and canPaste methods all return false.
 */
package com.cyderex.ide.core.operations;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.MFCommonPropertyGroup;
import com.cyderex.commons.mf.modeldoc.ModelDocAttributeType;
import com.cyderex.commons.mf.operations.ClipboardAttributeDescriptor;
import com.cyderex.commons.mf.operations.ClipboardElementSet;
import com.cyderex.commons.mf.operations.IClipboardAttributeDescriptor;
import com.cyderex.commons.mf.operations.IMFClipboardHandler;

import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The Class ReferencedProjectClipboardHandler
 */
public final class ReferencedProjectClipboardHandler
extends AbstractWebMLElementClipboardHandler
{
    public ReferencedProjectClipboardHandler(Map<Class<? extends IMFElement>, IMFClipboardHandler> handlersMap,
                                             Class<? extends IMFElement> publicType)
    {
        super( handlersMap, publicType );
    }

    /**
     * No child node types are registered, so the map passed in is left unchanged.
     */
    @Override
    void fillChildNodeTypesMap(Map<String, Class<? extends IMFElement>> required)
    {
    }

    @Override
    void fillAttributesToCopy(List<IClipboardAttributeDescriptor> props)
    {
        // The nature id is shown under the label Nature in the general property group.
        props.add( new ClipboardAttributeDescriptor( "natureId", "Nature",
                                                     ModelDocAttributeType.GENERAL, MFCommonPropertyGroup.GENERAL ) );
    }

    
    public boolean canCopy(IMFElement elem, Set<IMFElement> elemsToBeCopied)
    {
        // The answer is false whatever the element and the rest of the selection are.
        return false;
    }
    
    
    @Override
    public boolean canPaste(IMFElement targetElem, ClipboardElementSet clipboardElements)
    {
        // Pasting is refused for every target and clipboard content.
        return false;
    }
    
    public boolean canCut(IMFElement elem, Set<IMFElement> elemsToBeCut)
    {
        return false;
    }
}
