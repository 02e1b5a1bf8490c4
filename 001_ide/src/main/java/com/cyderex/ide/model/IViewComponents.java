package com.cyderex.ide.model;

import com.cyderex.commons.mf.IMFElement;

/**
 * Implemented by the {@link com.cyderex.rtx.model.ViewComponents read-only model} of the
 * <code>&lt;ViewComponents></code> <em>IFML Concept</em>.
 * 
 *
 */
public interface IViewComponents extends IMFElement, IWebMLElement, IPluginComponentBag<IViewComponent> {

	/**
	 * The fully qualified (with a namespace prefix) name of the <code>&lt;ViewComponents></code> IFML Concept
	 */
	public static final String QUALIFIED_NAME = "ViewComponents";
	
}
