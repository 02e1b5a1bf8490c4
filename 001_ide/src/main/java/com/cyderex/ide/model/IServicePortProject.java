package com.cyderex.ide.model;

import com.cyderex.commons.mf.IMFRootElement;

/**
 * Implemented by the {@link com.cyderex.rtx.model.ServicePortProject read-only model} of the
 * <code>&lt;ServicePortProject></code> <em>IFML Concept</em>.
 * 
 *
 */
public interface IServicePortProject extends IMFRootElement, IServicePort {
}
