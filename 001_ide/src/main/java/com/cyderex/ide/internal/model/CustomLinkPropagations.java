/*
 * Models a custom link propagations element and only reports its public type. It adds no update
 * strategy and no queries of its own.
 */
package com.cyderex.ide.internal.model;

import com.cyderex.ide.model.ICustomLinkPropagations;

import org.dom4j.Element;
import org.dom4j.QName;

@SuppressWarnings("deprecation")
public final class CustomLinkPropagations extends WebMLElement implements
	ICustomLinkPropagations {

    public static final QName QNAME = WebMLElement
	    .getQName("CustomLinkPropagations");
    private static final Class<ICustomLinkPropagations> PUBLIC_TYPE = ICustomLinkPropagations.class;
    
    
    public CustomLinkPropagations(Element elem, String modelId) {
	super(elem, modelId);
    }
    
    @Override
    public final Class<ICustomLinkPropagations> getPublicType() {
	return PUBLIC_TYPE;
    }
}
