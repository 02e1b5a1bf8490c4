/*
 * Base for panel-like model elements: it lists their direct children by name and merges view
 * components, modules and actions into one page component list.
 */
package com.cyderex.ide.internal.model;

import com.google.common.collect.Lists;
import com.cyderex.ide.model.IAction;
import com.cyderex.ide.model.IAlternative;
import com.cyderex.ide.model.IConditionExpression;
import com.cyderex.ide.model.IModule;
import com.cyderex.ide.model.IPage;
import com.cyderex.ide.model.IPageComponent;
import com.cyderex.ide.model.IPluginComponentBag;
import com.cyderex.ide.model.IVariable;
import com.cyderex.ide.model.IViewComponent;
import com.cyderex.ide.model.IViewComponents;
import com.cyderex.ide.model.IWebPanel;

import java.util.List;

import org.dom4j.Element;

abstract class WebPanel extends WebMLElement implements IWebPanel {
	public WebPanel(Element elem, String modelId) {
		super(elem, modelId);
	}

	public final IViewComponents getPluginComponentBag() {
		return (IViewComponents) selectSingleElement("ViewComponents", null);
	}

	public final List<IViewComponent> getPluginComponentList() {
		final IPluginComponentBag<?> bag = getPluginComponentBag();
		// With no ViewComponents child, a new empty list is returned; otherwise every child of
		// that bag, unfiltered.
		if (bag == null) return Lists.newArrayList();
		return bag.selectElements("*");
	}
	
	public final List<IAction> getActionList() {
		return selectElements("Action", null);
	}
	
	public final List<IModule> getModuleList() {
		return selectElements("Module", null);
	}
	
	public final List<IAlternative> getAlternativeList() {
		return selectElements("Alternative", null);
	}
	
	public final List<IPage> getPageList() {
		return selectElements("Page", null);
	}
	
	public final List<IPageComponent> getPageComponentList() {
		// Appends modules and then actions to the list from getPluginComponentList, so view
		// components come first. With no ViewComponents child, the result starts from a fresh
		// empty list.
		List list = getPluginComponentList();
		list.addAll(getModuleList());
		list.addAll(getActionList());
		return list;
	}

	public final List<IVariable> getVariableList() {
		return selectElements("Variable", null);
	}
	
	public final List<IConditionExpression> getConditionExpressionList() {
		return selectElements("ConditionExpression", null);
	}
}
