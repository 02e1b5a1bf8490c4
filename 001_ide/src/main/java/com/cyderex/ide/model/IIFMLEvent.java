package com.cyderex.ide.model;

import com.cyderex.commons.mf.IMFElement;

/**
 * An IFML Event represents a notification that can be handled by an IFML spec
 * compliant implementation. The event can be raised internally or externally.
 * It describes the occurrence of a relevant situation. User Events are generated
 * on ViewComponents while System Events define the life cycle of the application.
 * 
 */
public interface IIFMLEvent extends IMFElement, IGenericEvent {

}
