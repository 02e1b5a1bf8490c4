package com.cyderex.ide.model;

import com.cyderex.commons.mf.IMFElement;

import java.util.List;

/**
 * Represents the parent element of the elements defined for modularization at
 * graph level, regardless of their type.
 * 
 */
public interface IDefinitionsBag extends IMFElement, IWebMLElement, IGenericModularizationElementContainer {
	
	IModuleView getTopLevelGenericModuleDefinitionsContainer();
	
	/**
	 * Modularization elements defined at graph level, of any type.
	 */
	List<IGenericModularizationElement> getGraphGenericModularizationElementList();

	/**
	 * Final id of the top-level definitions container.
	 */
	String getTopLevelGenericModuleDefinitionsContainerFinalId();

}
