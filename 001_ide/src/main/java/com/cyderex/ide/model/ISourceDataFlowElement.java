package com.cyderex.ide.model;

import com.cyderex.commons.mf.IMFElement;

import java.util.List;

/**
 * NOTE: It does not exist in the IFML metamodel and matches the base concept of any IFML elements which can be
 * involved in the definition of a <em>Data Flow</em> with the target side captured by an
 * {@link ITargetDataFlowElement}.
 * 
 *
 */
public interface ISourceDataFlowElement extends IMFElement, ISourceInteractionFlowElement {

	/**
	 * Returns the data flows whose source side is this element, as a list.
	 */
	public List<IDataFlow> getOutgoingDataFlowList();
	
}
