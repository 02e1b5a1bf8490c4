package com.cyderex.ide.model;

import com.cyderex.commons.mf.IMFElement;

/**
 * Implemented by the {@link com.cyderex.rtx.model.ViewComponentContainer read-only model} of the
 * <code>&lt;ViewComponentContainer></code> <em>IFML Concept</em>.
 * 
 *
 */
public interface IViewComponentContainer extends IMFElement, IWebMLElement, IPluginComponentContainer<IViewComponent> {
	
	
}
