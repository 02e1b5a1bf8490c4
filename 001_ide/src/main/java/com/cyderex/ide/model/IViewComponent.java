package com.cyderex.ide.model;

import com.cyderex.commons.mf.IMFElement;

/**
 * Implemented by the {@link com.cyderex.rtx.model.ViewComponent read-only model} of the
 * <code>&lt;ViewComponent></code> <em>IFML Concept</em>.
 * 
 *
 */
public interface IViewComponent extends IMFElement, IWebMLElement, IPluginComponent<IViewComponentContainer>,
		IViewElement,
		IBoundaryEventsContainer<IBoundaryEvent>, ISortableEventsReference, ITargetNavigationFlowElement, ITargetDataFlowElement,
		IPageComponent, IPlaceableElement {
					
}
