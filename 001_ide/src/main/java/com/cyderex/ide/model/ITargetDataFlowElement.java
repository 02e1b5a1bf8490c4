package com.cyderex.ide.model;

import com.cyderex.commons.mf.IMFElement;

import java.util.List;

/**
 * NOTE: It does not exist in the IFML metamodel and matches the base concept of any IFML elements which can be
 * involved in the definition of a <em>Data Flow</em> with the source side captured by an
 * {@link ISourceDataFlowElement}.
 * 
 *
 */
public interface ITargetDataFlowElement extends IMFElement, ITargetInteractionFlowElement {

	/**
	 * Returns the data flows whose target side is this element.
	 */
	List<IDataFlow> getIncomingDataFlowList();
}
