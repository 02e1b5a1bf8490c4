package com.cyderex.ide.model;

import com.cyderex.commons.mf.IMFRootElement;

/**
 * Implemented by the {@link com.cyderex.rtx.model.ServiceViewProject read-only model} of the
 * <code>&lt;ServiceViewProject></code> <em>IFML Concept</em>.
 * 
 *
 */
public interface IServiceViewProject extends IMFRootElement, IServiceView {
}
