/*
 * Base for link elements. It resolves a link's target through the id named in its @to attribute
 * and lists its LinkParameter children. Subclasses that do not override getUpdateStrategy share
 * one LinkUpdateStrategy.
 */
package com.cyderex.ide.internal.model;

import com.cyderex.commons.mf.operations.IMFUpdateStrategy;
import com.cyderex.ide.core.operations.LinkUpdateStrategy;
import com.cyderex.ide.model.IGenericLink;
import com.cyderex.ide.model.ILinkParameter;
import com.cyderex.ide.model.IWebMLElement;

import java.util.List;

import org.dom4j.Element;

public abstract class GenericLink extends WebMLElement implements
		IGenericLink {

	/**
	 * Static, so one LinkUpdateStrategy instance is shared by every subclass instance that
	 * inherits getUpdateStrategy.
	 */
	private static final IMFUpdateStrategy UPDATE_STRATEGY = new LinkUpdateStrategy();
	
	public GenericLink(Element elem, String modelId) {
		super(elem, modelId);
	}

	public IMFUpdateStrategy getUpdateStrategy() {
		return UPDATE_STRATEGY;
	}

	public IWebMLElement getTargetElement() {
		// id(@to) looks up the element whose id equals this link's @to value, which may sit
		// anywhere in the document.
		return (IWebMLElement) selectSingleElement("id(@to)", null);
	}

	public List<ILinkParameter> getLinkParameterList() {
		return selectElements("LinkParameter", null);
	}

}
