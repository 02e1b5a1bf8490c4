package com.cyderex.ide.model;

import com.cyderex.commons.mf.IMFElement;

/**
 * NOTE: It does not exist in the IFML metamodel and matches the base concept of every IFML Elements which can be the
 * source for {@link IDataFlow data and/or navigation flows} to other
 * {@link IInteractionFlowElement IFML elements} in the specification of the IFML data
 * flow.
 * <p>
 * It captures the general structural and reachability definitions shared between every IFML Elements throwing data and
 * navigation flows.
 * 
 *
 */
public interface IThrowingEvent<EC extends IEventsContainer<?>> extends IMFElement, IEvent<EC> {

}
