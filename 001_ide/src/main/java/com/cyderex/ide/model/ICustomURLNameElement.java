/*
 * Describes an entrance element that may carry a custom URL name, with hasCustomURLName as the
 * presence test that pairs with getCustomURLName.
 */
package com.cyderex.ide.model;

import com.cyderex.commons.mf.IMFElement;

public interface ICustomURLNameElement
extends IMFElement, IEntranceElement {

    public static final String CUSTOM_URL_NAME_ATTRIBUTE_NAME = "customURLName";

    public boolean hasCustomURLName();

    public String getCustomURLName();
    
}
