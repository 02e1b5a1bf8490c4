package com.cyderex.ide.model;

import com.cyderex.commons.mf.IMFElement;

/**
 * Represents a generic element that can be landmark, eventually entrance point.
 * 
 */
public interface IGenericLandmarkContributor extends IMFElement, IEntranceElement {

	/**
	 * Being an IEntranceElement, a landmark contributor can also act as an entrance point.
	 */
	boolean contributeLandmarks();

	ILandmarkElementsReference getParentLandmarkElementsReference();

}
