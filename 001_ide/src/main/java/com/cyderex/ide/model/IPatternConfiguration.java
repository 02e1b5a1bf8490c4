/*
 * Pattern configuration element with a deviceDefault attribute name and a boolean device-default
 * query.
 */
package com.cyderex.ide.model;

import com.cyderex.commons.mf.IMFElement;

public interface IPatternConfiguration extends IMFElement, IWebMLElement {

	public static final String QUALIFIED_NAME = "PatternConfiguration";

	public static final String DEVICE_DEFAULT_ATTRIBUTE_NAME = "deviceDefault";

	public boolean useDeviceDefault();
}
