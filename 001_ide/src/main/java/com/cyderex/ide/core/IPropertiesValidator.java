/*
 * A check on whether an element's properties are accepted for a plugin prefix.
 */
package com.cyderex.ide.core;

import com.cyderex.commons.mf.IMFElement;

public interface IPropertiesValidator {
	
	public boolean acceptProperties(String pluginPrefix, IMFElement element);
	
}
