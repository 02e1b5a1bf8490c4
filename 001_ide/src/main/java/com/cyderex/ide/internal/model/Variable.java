/*
 * Model element for the Variable element name, with its own update and post-update strategies. A
 * variable either refers to a page component through its componentId attribute, resolved by id
 * lookup, or declares a type attribute; getReturnType reports a type only in the second case.
 */
package com.cyderex.ide.internal.model;

import com.google.common.base.Strings;
import com.cyderex.commons.mf.operations.IMFPostUpdateStrategy;
import com.cyderex.commons.mf.operations.IMFUpdateStrategy;
import com.cyderex.ide.core.GenericExpressionType;
import com.cyderex.ide.core.operations.VariablePostUpdateStrategy;
import com.cyderex.ide.core.operations.VariableUpdateStrategy;
import com.cyderex.ide.model.IPageComponent;
import com.cyderex.ide.model.IVariable;

import org.dom4j.Element;
import org.dom4j.QName;

public final class Variable extends WebMLElement implements IVariable {
	public static final QName QNAME = getQName("Variable");
	private final static Class<IVariable> PUBLIC_TYPE = IVariable.class;
	
	private final static IMFUpdateStrategy<?> UPDATE_STRATEGY = new VariableUpdateStrategy();
	private final static IMFPostUpdateStrategy<?> POST_UPDATE_STRATEGY = new VariablePostUpdateStrategy();

	public Variable(Element elem, String modelId) {
		super(elem, modelId);
	}

	public final IMFUpdateStrategy<?> getUpdateStrategy() {
		return UPDATE_STRATEGY;
	}

	public final IMFPostUpdateStrategy<?> getPostUpdateStrategy() {
		return POST_UPDATE_STRATEGY;
	}

	public final Class<IVariable> getPublicType() {
		return PUBLIC_TYPE;
	}

	public final IPageComponent getPageComponent() {
		// Resolves the componentId value through the id index; an unknown or empty id gives null.
		return (IPageComponent) getElementById(getPageComponentId());
	}

	public final String getPageComponentId() {
		return valueOf("@componentId");
	}

	public final GenericExpressionType getReturnType() {
		// A component reference takes priority: with componentId="c1", null is returned even if
		// @type is set, and only when componentId is missing or empty is @type passed to
		// GenericExpressionType.getByValue.
		if (!Strings.isNullOrEmpty(getPageComponentId())) {
			return null;
		}
		String value = valueOf("@type");
		return GenericExpressionType.getByValue(value);
	}
}
