package com.cyderex.ide.model;

import com.cyderex.commons.mf.IMFElement;

/**
 * Represents the element that can be external entry point for a module.
 * 
 */
public interface IHomeViewElement extends IMFElement, IEntranceElement {

	/**
	 * Like IDefaultElement this extends IEntranceElement, and IInputPort implements both.
	 */
	boolean isHome();

	IHomeViewElementReference getParentHomeViewElementReference();

}
