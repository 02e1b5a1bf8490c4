/*
 * Holds a single data service restriction, which it returns directly rather than as a list.
 */
package com.cyderex.ide.model;

import com.cyderex.commons.mf.IMFElement;

public interface IDataServiceRestrictionContainer
extends IMFElement, IWebMLElement {

    public IDataServiceRestriction getDataServiceRestriction();

}
