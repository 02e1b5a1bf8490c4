package com.cyderex.ide.model;

import com.cyderex.commons.mf.IMFElement;

import java.util.List;

/**
 * NOTE: It does not exist in the IFML metamodel and matches the base concept of any IFML Elements which can host
 * {@link ISubUnit sub units} in its composition definition.
 * 
 *
 */
public interface ISubUnitsContainer extends IMFElement, IWebMLElement {

	/**
	 * Returns the sub units hosted in this element's composition definition.
	 */
	List<ISubUnit> getSubUnitList();
}
