package com.cyderex.ide.model;

import com.cyderex.commons.mf.IMFElement;

/**
 * NOTE: It does not exist in the IFML metamodel and matches the base concept of every IFML Elements which can host
 * other view containers, thus being capable of defining a structure of contents used to identify what should be rendered
 * into a surface (not necessarily related to the rendering action presents in the interaction lifecycle of the web
 * application deployed from the IFML representation).
 * 
 *
 */
public interface IViewContainer extends IMFElement, IViewElement {
}
