package com.cyderex.ide.model;

import com.cyderex.commons.mf.IMFElement;

/**
 * Implemented by the {@link com.cyderex.rtx.model.ServicePort read-only model} of the <code>&lt;ServicePort></code>
 * <em>IFML Concept</em>.
 * 
 *
 */
public interface IServicePort extends IMFElement, IFloatingEventsContainer, IRunningProfilesReference, 
		IOperationContainer, IActionContainer, IOMLRealmDefiner, ISecureElement, IWebMLXYElement, ITransparencyElement {
    
    /**
     * The fully qualified (with a namespace prefix) name of the <code>&lt;ServicePort></code> <em>IFML Concept</em>.
     */
    public static final String QUALIFIED_NAME = "ServicePort"; 
}
