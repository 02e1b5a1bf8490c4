package com.cyderex.mf.ui.widgets;

import com.cyderex.mf.core.IModelElement;

/**
 * Decides whether a bound widget is enabled for the bound element.
 */
public interface IWidgetModelBindingEnabler {

	boolean isEnabled(IModelElement elem);
}
