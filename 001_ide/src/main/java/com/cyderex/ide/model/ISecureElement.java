/*
 * Entrance element with a secure attribute, queried locally through isSecureLocally.
 */
package com.cyderex.ide.model;

import com.cyderex.commons.mf.IMFElement;

public interface ISecureElement extends IMFElement, IEntranceElement {

	/**
	 * Implicitly public, static and final like every interface field, despite having only the
	 * static modifier written.
	 */
	static final String SECURE_ATTRIBUTE_NAME = "secure";

	public boolean isSecureLocally();
}
