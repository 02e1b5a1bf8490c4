/*
 * Marks events that catch, typed by the events container EC that holds them.
 */
package com.cyderex.ide.model;

import com.cyderex.commons.mf.IMFElement;

public interface ICatchingEvent<EC extends IEventsContainer<?>>
extends IMFElement, IEvent<EC> {

}
