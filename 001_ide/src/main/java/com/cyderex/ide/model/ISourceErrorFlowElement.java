package com.cyderex.ide.model;

import com.cyderex.commons.mf.IMFElement;

import java.util.List;

/**
 * NOTE: It does not exist in the IFML metamodel and matches the base concept of any IFML elements which can be
 * involved in the definition of a <em>Error Flow</em> with the target side captured by an
 * {@link ITargetErrorFlowElement}.
 * 
 *
 */
public interface ISourceErrorFlowElement extends IMFElement, ISourceActionFlowElement {
	
	/**
	 * Returns the error flows whose source side is this element, as a list.
	 */
	public List<IErrorFlow> getOutgoingErrorFlowList();
	
}
