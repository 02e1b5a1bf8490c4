package com.cyderex.ide.model;

import com.cyderex.commons.mf.IMFElement;

import java.util.List;

/**
 * NOTE: It does not exist in the IFML metamodel and matches the base concept of every IFML elements which can hold variables.
 * 
 *
 */
public interface IVariableHolder extends IMFElement, IWebMLElement {

	/**
	 * Returns the variables this element holds, as a list.
	 */
	List<IVariable> getVariableList();

}
