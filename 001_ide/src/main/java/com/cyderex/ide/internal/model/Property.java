/*
 * Models a Property element; it only ties the element's qualified name, built from the local name
 * Property, to the IProperty public type.
 */
package com.cyderex.ide.internal.model;

import com.cyderex.ide.model.IProperty;

import org.dom4j.Element;
import org.dom4j.QName;

public final class Property extends WebMLElement implements IProperty {
    public final static QName QNAME;

    static {
	QNAME = getQName("Property");
    }

    private static final Class<IProperty> PUBLIC_TYPE = IProperty.class;

    public Property(Element elem, String modelId) {
	super(elem, modelId);
    }

    @Override
    public final Class<IProperty> getPublicType() {
	return PUBLIC_TYPE;
    }

}
