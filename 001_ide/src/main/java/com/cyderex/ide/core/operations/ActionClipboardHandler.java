/*
 * Clipboard handler for one generic module element type. On top of the inherited attributes it
 * copies the "urlFragment" id-reference attribute. Pasted elements are built by creating an
 * element of the public type, registering its id when the copy has one, and copying the listed
 * attributes onto it.
 */
package com.cyderex.ide.core.operations;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.MFCommonPropertyGroup;
import com.cyderex.commons.mf.modeldoc.ModelDocAttributeType;
import com.cyderex.commons.mf.operations.ClipboardContext;
import com.cyderex.commons.mf.operations.ClipboardIdRefsAttributeDescriptor;
import com.cyderex.commons.mf.operations.IClipboardAttributeDescriptor;
import com.cyderex.commons.mf.operations.IMFClipboardHandler;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.dom4j.Element;

public final class ActionClipboardHandler extends AbstractGenericModuleClipboardHandler {

    /**
     * Id-reference descriptor for the "urlFragment" attribute, in the general property group.
     */
    public static final IClipboardAttributeDescriptor URL_FRAGMENT_PROPERTY = new ClipboardIdRefsAttributeDescriptor("urlFragment",
            "URL Fragment",
            false,
            ModelDocAttributeType.GENERAL,
            MFCommonPropertyGroup.GENERAL);

    public ActionClipboardHandler(final Map<Class<? extends IMFElement>, IMFClipboardHandler> handlers, final Class<? extends IMFElement> publicType) {
        super(handlers, publicType);
    }
    
    @Override
    void fillAttributesToCopy(final List<IClipboardAttributeDescriptor> list) {
        super.fillAttributesToCopy(list);
        // Appended after the inherited descriptors, so the base attribute set is kept and
        // extended.
        list.add(URL_FRAGMENT_PROPERTY);
    }

    @Override
    void fillRequiredChildNodeTypes(final Set<Class<? extends IMFElement>> set) {
        super.fillRequiredChildNodeTypes(set);
    }
    
    @Override
    protected IMFElement createElement(final Element copy,
                                       final ClipboardContext clipboardContext,
                                       final String pathToUnit,
                                       final Class<? extends IMFElement> publicType,
                                       final String parentId,
                                       final IMFElement targetElem) {
        // Creation can yield null; in that case the id registration and attribute copy are
        // skipped, a message is printed and null is returned.
        IMFElement newElem = createElement(publicType, clipboardContext);
        if (newElem != null) {
            // Only copies that carry an id are registered. The context then links that id,
            // qualified by unit path and parent id, to the new element before its attributes are
            // copied.
            if (copy.attributeValue("id") != null) {
                clipboardContext.registerFullId(copy, newElem, pathToUnit, parentId);
            }
            copyAttributes(copy, newElem, getAttributesToCopy(), clipboardContext, targetElem);
        }
        if (newElem == null) {
            System.out.println(getClass().getSimpleName() + ".createElement cannot create element for publicType='" + publicType + "'");
        }
        return newElem;
    }
}
