package com.cyderex.ide.model;

import com.cyderex.commons.mf.IMFElement;

import java.util.Collection;

/**
 * NOTE: It does not exist in the IFML metamodel and matches the base concept of any IFML elements which can be
 * involved in the definition of a <em>Flow</em> with the source side captured by an
 * {@link ISourceParameterFlowElement}.
 * 
 *
 */
public interface ITargetParameterFlowElement extends IMFElement, IParameterHolder {

	/**
	 * Returns flows entering this element; the wildcard lets subinterfaces return narrower flow
	 * types.
	 */
	public Collection<? extends IParameterFlow> getIncomingParameterFlowList();
}
