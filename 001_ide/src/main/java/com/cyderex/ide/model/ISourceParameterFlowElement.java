package com.cyderex.ide.model;

import com.cyderex.commons.mf.IMFElement;

import java.util.Collection;

/**
 * NOTE: It does not exist in the IFML metamodel and matches the base concept of any IFML elements which can be
 * involved in the definition of a <em>Flow</em> with the target side captured by an {@link ITargetParameterFlowElement}.
 * 
 *
 */
public interface ISourceParameterFlowElement extends IMFElement, IParameterHolder {

	/**
	 * Returns flows leaving this element; the wildcard lets subinterfaces return narrower flow
	 * types.
	 */
	public Collection<? extends IParameterFlow> getOutgoingParameterFlowList();

}
