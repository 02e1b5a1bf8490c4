/*
 * A view element event that declares only the name of its validate attribute.
 */
package com.cyderex.ide.model;

import com.cyderex.commons.mf.IMFElement;

public interface IViewValidatingEvent extends IMFElement, IViewElementEvent {
	public static final String VALIDATE_ATTRIBUTE_NAME = "validate";
}
