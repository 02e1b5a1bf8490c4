package com.cyderex.commons.eclipse.ui.launching;

/** A default value of a launch attribute, as the text stored in the configuration. */
public interface IWidgetLaunchBindingDefaultValue {

	String getString();
}
