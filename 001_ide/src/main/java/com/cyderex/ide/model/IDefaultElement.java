package com.cyderex.ide.model;

import com.cyderex.commons.mf.IMFElement;

/**
 * Represents elements that can be default for a given container.
 * 
 */
public interface IDefaultElement extends IMFElement, IEntranceElement {

	/**
	 * Whether this element is the default entrance of its container.
	 */
	boolean isDefault();

	IDefaultElementReference getParentDefaultElementReference();

}
