/*
 * Describes an element that may use a custom descriptor, reported by useCustomDescriptor and
 * stored under customDescriptor.
 */
package com.cyderex.ide.model;

import com.cyderex.commons.mf.IMFElement;

public interface ICustomDescriptorElement
extends IMFElement, IWebMLElement {

    public static final String CUSTOM_DESCRIPTOR_ATTRIBUTE_NAME = "customDescriptor";
    
    public boolean useCustomDescriptor();
    
}
