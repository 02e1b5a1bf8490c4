/*
 * Event type that joins the model element and generic event roles and declares no members.
 */
package com.cyderex.ide.model;

import com.cyderex.commons.mf.IMFElement;

public interface IOMLEvent extends IMFElement, IGenericEvent {
  
}
