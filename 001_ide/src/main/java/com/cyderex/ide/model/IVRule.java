package com.cyderex.ide.model;

import com.cyderex.commons.mf.IMFElement;

/**
 * Implemented by the {@link com.cyderex.rtx.model.VRule read-only model} of the <code>&lt;VRule></code>
 * <em>IFML Concept</em>.
 * 
 *
 */
public interface IVRule extends IMFElement, IVRuleLike {
}
