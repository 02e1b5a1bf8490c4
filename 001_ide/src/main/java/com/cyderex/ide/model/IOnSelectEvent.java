/*
 * Select-event model type that combines the view-validating and sortable event contracts.
 */
package com.cyderex.ide.model;

import com.cyderex.commons.mf.IMFElement;

public interface IOnSelectEvent extends IMFElement, IViewValidatingEvent,
		ISortableEvent {

	public static final String QUALIFIED_NAME = "OnSelectEvent";

}
