package com.cyderex.ide.model;

import com.cyderex.commons.mf.IMFElement;

/**
 * NOTE: It does not exist in the IFML metamodel and matches the base concept of every IFML Elements which can be
 * represented or which can be used for the definition of a representation on a surface.
 * <p>
 * It captures all the IFML Elements which identify visual resources used in the deployment of the web application from
 * the IFML representation and which can be involved in the definition of navigation and data flows, thus being
 * activatable in the interaction lifecycle of the web application itself.
 * 
 *
 */
public interface IViewElement extends IMFElement, IInteractionFlowElement {

}
