package com.cyderex.ide.model;

import com.cyderex.commons.mf.IMFElement;

/**
 * NOTE: It does not exist in the IFML metamodel and matches the base concept of any IFML elements which can be
 * involved in the definition of a <em>Interaction Flow</em> with the source side captured by an
 * {@link ISourceInteractionFlowElement}.
 * 
 *
 */
public interface ITargetInteractionFlowElement extends IMFElement, ITargetParameterFlowElement {

}
