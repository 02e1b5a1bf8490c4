/*
 * Wraps a ConditionExpression element. Its text is held in a TextValue child, and its return type
 * is fixed to boolean. It also supplies a single update strategy shared by every instance.
 */
package com.cyderex.ide.internal.model;

import com.cyderex.commons.mf.operations.IMFUpdateStrategy;
import com.cyderex.ide.core.GenericExpressionType;
import com.cyderex.ide.core.operations.ConditionExpressionUpdateStrategy;
import com.cyderex.ide.model.IConditionExpression;
import com.cyderex.ide.model.ITextValue;

import org.dom4j.Element;
import org.dom4j.QName;

public final class ConditionExpression extends WebMLElement implements IConditionExpression {
	/**
	 * @AllowConstant qname
	 */
	public static final QName QNAME = getQName("ConditionExpression");
	private static final Class<IConditionExpression> PUBLIC_TYPE = IConditionExpression.class;
	/**
	 * Created once at class load and returned by getUpdateStrategy for every ConditionExpression.
	 */
	private static final IMFUpdateStrategy<?> UPDATE_STRATEGY = new ConditionExpressionUpdateStrategy();

	public ConditionExpression(Element elem, String modelId) {
		super(elem, modelId);
	}

	public final IMFUpdateStrategy<?> getUpdateStrategy() {
		return UPDATE_STRATEGY;
	}

	/**
	 * @AllowFinal
	 */
	@Override
	public final Class<IConditionExpression> getPublicType() {
		return PUBLIC_TYPE;
	}

	/**
	 * @AllowFinal
	 */
	@Override
	public final ITextValue getTextValue() {
		// Selects the child named TextValue, with null as the second argument, and casts it to
		// ITextValue.
		return (ITextValue) selectSingleElement("TextValue", null);
	}

	/**
	 * @AllowFinal
	 */
	@Override
	public final GenericExpressionType getReturnType() {
		// Always BOOLEAN; neither the element nor its text value is inspected.
		return GenericExpressionType.BOOLEAN;
	}
}
