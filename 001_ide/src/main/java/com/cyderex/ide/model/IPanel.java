/*
 * Panel-like element that holds boundary events and layout events.
 */
package com.cyderex.ide.model;

import com.cyderex.commons.mf.IMFElement;

public interface IPanel extends IMFElement, IGenericPanelLike,
		IBoundaryEventsContainer<IBoundaryEvent>, ILayoutEventContainer {

}
