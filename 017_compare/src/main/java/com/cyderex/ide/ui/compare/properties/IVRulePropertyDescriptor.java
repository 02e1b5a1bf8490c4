/*
 * Marker interface, adding no methods, for descriptors built from an IValidationProperty.
 */
package com.cyderex.ide.ui.compare.properties;

import com.cyderex.commons.mf.ui.compare.properties.IPropertyDescriptor;

public interface IVRulePropertyDescriptor extends IPropertyDescriptor {

}
