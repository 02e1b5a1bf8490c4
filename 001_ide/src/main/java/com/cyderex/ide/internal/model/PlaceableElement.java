/*
 * Abstract base for placeable model elements, adding nothing beyond the WebMLElement constructor.
 */
package com.cyderex.ide.internal.model;

import com.cyderex.ide.model.IPlaceableElement;

import org.dom4j.Element;

abstract class PlaceableElement extends WebMLElement implements 
		IPlaceableElement {
	
	public PlaceableElement(Element elem, String modelId) {
		super(elem, modelId);
	}
	
}
