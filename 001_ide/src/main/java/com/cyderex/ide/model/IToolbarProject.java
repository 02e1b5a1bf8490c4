package com.cyderex.ide.model;

import com.cyderex.commons.mf.IMFRootElement;

/**
 * Implemented by the {@link com.cyderex.rtx.model.ToolbarProject read-only model} of the
 * <code>&lt;ToolbarProject></code> <em>IFML Concept</em>.
 * 
 *
 */
public interface IToolbarProject extends IMFRootElement, IToolbar {
}
