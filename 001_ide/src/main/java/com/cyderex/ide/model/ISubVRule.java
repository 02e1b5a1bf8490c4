package com.cyderex.ide.model;

import com.cyderex.commons.mf.IMFElement;

/**
 * Implemented by the {@link com.cyderex.rtx.model.SubVRule read-only model} of the
 * <code>&lt;SubVRule></code> <em>IFML Concept</em>.
 * 
 *
 */
public interface ISubVRule extends IMFElement, IVRuleLike {

}
