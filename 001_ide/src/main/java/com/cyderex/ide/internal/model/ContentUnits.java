/*
 * Model wrapper for the webml ContentUnits element. It declares its own QNAME, which hides the
 * inherited one, and returns IContentUnits from getPublicType.
 */
package com.cyderex.ide.internal.model;

import com.cyderex.ide.model.IContentUnits;

import org.dom4j.Element;
import org.dom4j.QName;

public class ContentUnits extends WebMLElement implements IContentUnits {
    @SuppressWarnings("hiding")
    public static final QName QNAME = getQName("ContentUnits", "webml");

    private static final Class<IContentUnits> PUBLIC_TYPE = IContentUnits.class;

    public ContentUnits(final Element elem, final String modelId) {
        super(elem, modelId);
    }

    public Class<IContentUnits> getPublicType() {
        return PUBLIC_TYPE;
    }
}
