package com.cyderex.ide.model;

import com.cyderex.commons.mf.IMFElement;

/**
 * Implemented by the {@link com.cyderex.rtx.model.SubType read-only model} of the
 * <code>&lt;SubType></code> <em>IFML Concept</em>.
 * 
 *
 */
public interface ISubType extends IMFElement, IWebMLElement {

	/**
	 * The fully qualified (with a namespace prefix) name of the <code>&lt;SubType></code> <em>IFML Concept</em>
	 */
	public static final String QUALIFIED_NAME = "SubType";
	
}
