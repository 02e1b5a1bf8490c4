package com.cyderex.model.webold;

/**
 * The kinds of element that can be a landmark of a site view.
 */
public enum LandmarkType {
	AREA, PAGE, ACTION, FLOATING_EVENT, MODULE
}
