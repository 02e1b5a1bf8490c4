/*
 * Joins the model-element and layout-decoration-holder contracts and declares nothing of its own.
 */
package com.cyderex.ide.model;

import com.cyderex.commons.mf.IMFElement;

public interface IVisibilityConditionConfigurator extends IMFElement,
		ILayoutDecorationHolder {
}
