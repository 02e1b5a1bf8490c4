package com.cyderex.ide.model;

import com.cyderex.commons.mf.IMFElement;

/**
 * Implemented by the {@link com.cyderex.rtx.model.StoredProcedure read-only model} of the
 * <code>&lt;StoredProcedure></code> <em>IFML Concept</em>.
 * 
 *
 */
public interface IStoredProcedure extends IMFElement, IWebMLElement {

    /**
     * The fully qualified (with a namespace prefix) name of the <code>&lt;StoredProcedure></code> <em>IFML Concept</em>
     */
    public static final String QUALIFIED_NAME = "temp:StoredProcedure";
    
}
