package com.cyderex.ide.model;

import com.cyderex.commons.mf.IMFElement;

/**
 * Implemented by the {@link com.cyderex.rtx.model.SubProject read-only model} of the
 * <code>&lt;SubProject></code> <em>IFML Concept</em>.
 * 
 *
 */
public interface ISubProject extends IMFElement, IWebMLElement {

	/**
	 * The fully qualified (with a namespace prefix) name of the <code>&lt;SubProject></code> <em>IFML Concept</em>
	 */
	public static final String QUALIFIED_NAME = "SubProject";
	
}
