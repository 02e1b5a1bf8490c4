package com.cyderex.ide.model;

import com.cyderex.commons.mf.IMFElement;

import java.util.List;

/**
 * NOTE: It does not exist in the IFML metamodel and matches the base concept of any IFML elements which can be
 * involved in the definition of a <em>Success Flow</em> with the source side captured by an
 * {@link ISourceSuccessFlowElement}.
 * 
 *
 */
public interface ITargetSuccessFlowElement extends IMFElement, ITargetActionFlowElement {
	/**
	 * Returns the success flows whose target side is this element, as a list.
	 */
	public List<ISuccessFlow> getIncomingSuccessFlowList();
}
