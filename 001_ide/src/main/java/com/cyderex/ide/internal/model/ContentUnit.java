/*
 * Unit subtype whose only addition is reporting IContentUnit as its public type. Unlike its
 * sibling classes, it declares no QNAME of its own.
 */
package com.cyderex.ide.internal.model;

import com.cyderex.ide.model.IContentUnit;

import org.dom4j.Element;

public class ContentUnit extends Unit implements IContentUnit {
    private static final Class<IContentUnit> PUBLIC_TYPE = IContentUnit.class;

    public ContentUnit(Element elem, String modelId) {
        super(elem, modelId);
    }

    public Class<IContentUnit> getPublicType() {
        return PUBLIC_TYPE;
    }
}
