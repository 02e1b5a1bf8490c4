package com.cyderex.ide.model;

import com.cyderex.commons.mf.IMFElement;

/**
 * Implemented by the {@link com.cyderex.rtx.model.SystemEvent read-only model} of the <code>&lt;SystemEvent></code>
 * <em>IFML Concept</em>.
 * 
 * @param <EC> the type of the events container
 */
public interface ISystemEvent<EC extends IEventsContainer<?>> extends IMFElement, ICatchingEvent<EC> {

}
