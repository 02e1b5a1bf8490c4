/*
 * Describes a boundary elements container whose events are typed by the parameter E.
 */
package com.cyderex.ide.model;

import com.cyderex.commons.mf.IMFElement;

public interface IBoundaryEventsContainer<E extends IBoundaryEvent>
extends IMFElement, IWebMLElement, IBoundaryElementsContainer, IEventsContainer<E> {

}
