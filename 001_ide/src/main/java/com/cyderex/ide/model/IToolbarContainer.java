package com.cyderex.ide.model;

import com.cyderex.commons.mf.IMFElement;

import java.util.List;

/**
 * NOTE: It does not exist in the IFML metamodel and matches the base concept of any IFML Elements which can host
 * {@link IToolbar toolbars} in its composition definition.
 * 
 *
 */
public interface IToolbarContainer extends IMFElement, IWebMLElement {

	/**
	 * Gets the toolbars of the caller element
	 * @return the toolbars of the caller element
	 */
	List<IToolbar> getToolbarList();

}
