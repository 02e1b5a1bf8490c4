package com.cyderex.ide.model;

import com.cyderex.commons.mf.IMFElement;

/**
 * The interface represents an hypertext property, that is, a hyper-link related
 * property.
 * <p>
 * WebML Hyper-link parameter represents a tagged value that contains the
 * structure of some information that must be passed to the hyper-link target
 * unit to let properly work it.
 * 
 */
public interface IEventParameter extends IMFElement, IWebMLElement {

	/**
	 * @deprecated use getParentEvent instead
	 */
	@Override
	@Deprecated
	IMFElement getParentElement();

	/**
	 * Returns the parent as IEvent, sparing the cast that the untyped getParentElement() would
	 * need.
	 */
	IEvent<?> getParentEvent();

}
