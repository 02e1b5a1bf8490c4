/*
 * Describes a view element event that names a target screen, stored under the attribute name
 * target.
 */
package com.cyderex.ide.model;

import com.cyderex.commons.mf.IMFElement;

public interface IBackEvent 
extends IMFElement, IViewElementEvent {
    
    public static final String QUALIFIED_NAME = "BackEvent";
    public static final String TARGET_SCREEN_ATTRIBUTE_NAME = "target";

    public IScreen getTargetScreen();

}
