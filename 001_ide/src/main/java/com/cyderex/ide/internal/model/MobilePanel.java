/*
 * Exposes the components held under a panel's ViewComponents child element, fetching that bag
 * afresh on each call and then reading its child elements.
 */
package com.cyderex.ide.internal.model;

import com.google.common.collect.Lists;
import com.cyderex.ide.model.IMobilePanel;
import com.cyderex.ide.model.IPageComponent;
import com.cyderex.ide.model.IPluginComponentBag;
import com.cyderex.ide.model.IViewComponent;
import com.cyderex.ide.model.IViewComponents;

import java.util.List;

import org.dom4j.Element;

abstract class MobilePanel extends WebMLElement implements IMobilePanel {

	public MobilePanel(Element elem, String modelId) {
		super(elem, modelId);
	}

	public final IViewComponents getPluginComponentBag() {
		return (IViewComponents) selectSingleElement("ViewComponents", null);
	}

	/**
	 * Returns a new empty list when the panel has no ViewComponents child, so callers can iterate
	 * without a null check; otherwise "*" selects every child element of the bag.
	 */
	public final List<IViewComponent> getPluginComponentList() {
		IPluginComponentBag<?> bag = getPluginComponentBag();
		if (bag == null) {
			return Lists.newArrayList();
		}
		return bag.selectElements("*");
	}

	public final List<IPageComponent> getPageComponentList() {
		// The cast through List<?> is unchecked, so the elements are neither converted nor checked
		// here.
		return (List<IPageComponent>) (List<?>) getPluginComponentList();
	}
	
}
