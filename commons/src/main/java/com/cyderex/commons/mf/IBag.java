package com.cyderex.commons.mf;

/**
 * An element that only groups children of its parent.
 */
public interface IBag extends IMFElement {

	boolean hasChildren();
}
