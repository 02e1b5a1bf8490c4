package com.cyderex.ide.model;

import com.cyderex.commons.mf.IMFElement;

/**
 * Implemented by the {@link com.cyderex.rtx.model.SubEvent read-only model} of the <code>&lt;SubEvent></code>
 * <em>IFML Concept</em>.
 * 
 *
 */
public interface ISubEvent extends IMFElement, IWebMLElement, IPluginEventLike {

}
