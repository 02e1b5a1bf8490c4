package com.cyderex.ide.model;

import com.cyderex.commons.mf.IMFElement;

/**
 * NOTE: It does not exist in the IFML metamodel and matches the base concept of any IFML elements which can be involved
 * in the definition of a <em>Flow</em> with the target side captured by an {@link ITargetActionFlowElement}.
 * 
 *
 */
public interface ISourceActionFlowElement extends IMFElement, ISourceParameterFlowElement {

}
