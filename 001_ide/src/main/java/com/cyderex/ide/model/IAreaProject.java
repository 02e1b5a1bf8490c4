/*
 * Makes an Area usable as a model root element without adding any members.
 */
package com.cyderex.ide.model;

import com.cyderex.commons.mf.IMFRootElement;

public interface IAreaProject 
extends IMFRootElement, IArea {
    
}
