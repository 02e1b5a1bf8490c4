package com.cyderex.ide.model;

import com.cyderex.commons.mf.IMFRootElement;

/**
 * Implemented by the {@link com.cyderex.rtx.model.SiteViewProject read-only model} of the
 * <code>&lt;SiteViewProject></code> <em>IFML Concept</em>.
 * 
 *
 */
public interface ISiteViewProject extends IMFRootElement, ISiteView {
}
