/*
 * ActionDefinition models the definition an action refers to. It holds its input, success and
 * error port definitions, the default success and error ports named by id attributes, and an
 * Operations bag of plugin components. It can also tell whether it is the login definition of its
 * enclosing web model, by climbing the parent chain to that model and comparing ids.
 */
package com.cyderex.ide.internal.model;

import com.google.common.collect.Lists;
import com.cyderex.commons.eclipse.core.runtime.Logs;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.operations.IMFPostUpdateStrategy;
import com.cyderex.commons.mf.operations.IMFUpdateStrategy;
import com.cyderex.ide.core.DefinitionTypes;
import com.cyderex.ide.core.operations.ActionDefinitionPostUpdateStrategy;
import com.cyderex.ide.core.operations.ActionDefinitionUpdateStrategy;
import com.cyderex.ide.model.IAction;
import com.cyderex.ide.model.IActionDefinition;
import com.cyderex.ide.model.IErrorPortDefinition;
import com.cyderex.ide.model.IInputPortDefinition;
import com.cyderex.ide.model.IOperation;
import com.cyderex.ide.model.IOperations;
import com.cyderex.ide.model.IPluginComponentBag;
import com.cyderex.ide.model.IPortDefinition;
import com.cyderex.ide.model.ISuccessPortDefinition;
import com.cyderex.ide.model.IWebModel;

import java.util.List;

import org.dom4j.Element;
import org.dom4j.QName;

public class ActionDefinition extends FloatingEventsContainer implements IActionDefinition {

	public static final QName QNAME = getQName("ActionDefinition");

	private static final Class<IActionDefinition> PUBLIC_TYPE = IActionDefinition.class;

	public ActionDefinition(Element elem, String modelId) {
		super(elem, modelId);
	}

	/**
	 * A single instance shared by every ActionDefinition and returned by getUpdateStrategy.
	 */
	private static final IMFUpdateStrategy<?> UPDATE_STRATEGY = new ActionDefinitionUpdateStrategy();

	private static final IMFPostUpdateStrategy<?> POST_UPDATE_STRATEGY = new ActionDefinitionPostUpdateStrategy();

	public final IMFUpdateStrategy<?> getUpdateStrategy() {
		return UPDATE_STRATEGY;
	}
	
	public final IMFPostUpdateStrategy<?> getPostUpdateStrategy() {
		return POST_UPDATE_STRATEGY;
	}


	public final Class<IActionDefinition> getPublicType() {
		return PUBLIC_TYPE;
	}

	public final IInputPortDefinition getInputPortDefinition() {
		// Only one input port is supported. If several exist an error is logged with this
		// definition's id, but the first in the list is still returned. With none the result is
		// null.
		List<IInputPortDefinition> inputPorts = selectElements("InputPortDefinition", null);
		if (inputPorts != null && !inputPorts.isEmpty()) {
			if (inputPorts.size() > 1) {
				Logs.logError("Unsupported multi input port definitions by " +
					"action definition with id '" + valueOf("@id") + "'");
			}
			return inputPorts.iterator().next();
		}
		return null;
	}

	public final List<ISuccessPortDefinition> getSuccessPortDefinitionList() {
		return selectElements("SuccessPortDefinition", null);
	}

	public final List<IErrorPortDefinition> getErrorPortDefinitionList() {
		return selectElements("ErrorPortDefinition", null);
	}

	public final ISuccessPortDefinition getDefaultSuccessPortDefinition() {
		// Resolved from the id held in @defaultSuccessPortDefinition and cast; the error port
		// below works the same way with its own attribute.
		return (ISuccessPortDefinition)getElementById(valueOf("@defaultSuccessPortDefinition"));
	}

	public final IErrorPortDefinition getDefaultErrorPortDefinition() {
		return (IErrorPortDefinition)getElementById(valueOf("@defaultErrorPortDefinition"));
	}

	public final List<IAction> getActionList() {
		return selectElements("Action", null);
	}

	public final List<IPortDefinition<?>> getPortDefinitionList() {
		// The XPath union returns all three kinds of port in one list.
		return selectElements("InputPortDefinition|SuccessPortDefinition|ErrorPortDefinition", null);
	}

	public final DefinitionTypes.ActionType getDefinitionType() {
		return (DefinitionTypes.ActionType)DefinitionTypes.getType(this);
	}
	
	public final IOperations getPluginComponentBag() {
		return (IOperations)selectSingleElement("Operations", null);
	}

	public final List<IOperation> getPluginComponentList() {
		// With no Operations child the result is a new empty list. Otherwise every child of the
		// bag is returned without any type filtering.
		IPluginComponentBag<?> bag = getPluginComponentBag();
		if (bag == null) {
			return Lists.newArrayList();
		} else {
			return bag.selectElements("*");
		}
	}
	
	public final boolean isProtected() {
		return "true".equals(valueOf("@protected"));
	}
	
	public final boolean isLoginDefinition() {
		// The parent chain is climbed to the nearest IWebModel ancestor, and with none the result
		// is false. Otherwise the own @id must equal the model's @loginDefinition. For example,
		// @id "a1" with @loginDefinition "a1" gives true.
		IWebModel webModel = null;
		IMFElement e = getParentElement();
		while(e != null) {
			if(e instanceof IWebModel) {
				webModel = (IWebModel)e;
				break;
			}
			e = e.getParentElement();
		}
		if(webModel == null) {
			return false;
		}
		return valueOf("@id").equals(webModel.valueOf("@loginDefinition"));
	}
	
	public final ActionDefinitionType getActionDefinitionType() {
		// The raw @type string is mapped to an enum value by ActionDefinitionType.get.
		return ActionDefinitionType.get(valueOf("@type"));
	}
	
}
