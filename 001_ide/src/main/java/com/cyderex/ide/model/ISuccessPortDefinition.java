package com.cyderex.ide.model;

import com.cyderex.commons.mf.IMFElement;

/**
 * Implemented by the {@link com.cyderex.rtx.model.SuccessPortDefinition read-only model} of the
 * <code>&lt;SuccessPortDefinition></code> <em>IFML Concept</em>.
 * 
 *
 */
public interface ISuccessPortDefinition extends IMFElement, IWebMLElement, IActionPortDefinition {
    
	/**
	 * The fully qualified (with a namespace prefix) name of the <code>&lt;SuccessPortDefinition></code> IFML Concept
	 */
    public static final String QUALIFIED_NAME = "SuccessPortDefinition"; //$NON-NLS-1$

}
