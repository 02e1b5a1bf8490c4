package com.cyderex.ide.model;

import com.cyderex.commons.mf.IMFElement;

/**
 * Implemented by the {@link com.cyderex.rtx.model.SubUnit read-only model} of the <code>&lt;SubUnit></code>
 * <em>IFML Concept</em>.
 * 
 *
 */
public interface ISubUnit extends IMFElement, IWebMLElement, IPluginComponentLike {

}
