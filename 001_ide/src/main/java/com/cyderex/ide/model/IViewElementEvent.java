package com.cyderex.ide.model;

import com.cyderex.commons.mf.IMFElement;

/**
 * Implemented by the {@link com.cyderex.rtx.model.ViewElementEvent read-only model} of the
 * <code>&lt;ViewElementEvent></code> <em>IFML Concept</em>.
 * <br/>
 * It allows to define an <em>In-Page Navigation</em>. In other words, defines a navigation mechanism triggered by the
 * user interaction on an {@link IViewComponent} and directed to
 * another {@link IViewComponent} in the same {@link IPage}
 * container.
 * 
 *
 */
public interface IViewElementEvent extends IMFElement, IBoundaryEvent, ICatchingEvent<IBoundaryEventsContainer<?>>, IIFMLEvent {
}
