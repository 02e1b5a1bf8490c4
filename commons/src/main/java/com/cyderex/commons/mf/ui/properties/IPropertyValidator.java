package com.cyderex.commons.mf.ui.properties;

import com.cyderex.commons.mf.IMFElement;

import java.util.List;

/**
 * Checks a value entered in a property item before it is written.
 */
public interface IPropertyValidator {

	/** The problem with commonValue, or null when it is valid. */
	String validate(List<IMFElement> models, IMFElement model, Object commonValue);
}
