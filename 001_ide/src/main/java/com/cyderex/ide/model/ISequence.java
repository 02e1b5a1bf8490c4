package com.cyderex.ide.model;

import com.cyderex.commons.mf.IMFElement;

public interface ISequence extends IMFElement, IWebMLElement {

	/**
	 * The temp: prefix is part of the name, so match the full string.
	 */
	public static final String QUALIFIED_NAME = "temp:Sequence";
}
