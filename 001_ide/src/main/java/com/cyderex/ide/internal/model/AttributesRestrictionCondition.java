/*
 * Wraps an AttributesRestrictionCondition dom4j element as a restriction condition that reports
 * IAttributesRestrictionCondition as its public type. It also hands out one update strategy and
 * one post-update strategy. Both strategies are static fields built once when the class loads, so
 * every instance returns the same two objects.
 */
package com.cyderex.ide.internal.model;

import com.cyderex.commons.mf.operations.IMFPostUpdateStrategy;
import com.cyderex.commons.mf.operations.IMFUpdateStrategy;
import com.cyderex.ide.core.operations.AttributesRestrictionConditionPostUpdateStrategy;
import com.cyderex.ide.core.operations.AttributesRestrictionConditionUpdateStrategy;
import com.cyderex.ide.model.IAttributesRestrictionCondition;

import org.dom4j.Element;
import org.dom4j.QName;

public final class AttributesRestrictionCondition extends RestrictionCondition
                                                 implements IAttributesRestrictionCondition {
	/**
	 * @AllowConstant qname
	 */
	public static final QName QNAME = getQName("AttributesRestrictionCondition");
	private static final Class<IAttributesRestrictionCondition> PUBLIC_TYPE = IAttributesRestrictionCondition.class;
	/**
	 * Shared by every instance, so any state kept inside this strategy is seen by all
	 * AttributesRestrictionCondition elements at once.
	 */
	private static final IMFUpdateStrategy<?> UPDATE_STRATEGY = new AttributesRestrictionConditionUpdateStrategy();
	/**
	 * Also built once per class load; getPostUpdateStrategy returns this same object on every call
	 * and for every instance.
	 */
	private static final IMFPostUpdateStrategy<?> POST_UPDATE_STRATEGY = new AttributesRestrictionConditionPostUpdateStrategy();

	public AttributesRestrictionCondition(Element elem, String modelId) {
		super(elem, modelId);
	}

	public final IMFUpdateStrategy<?> getUpdateStrategy() {
		return UPDATE_STRATEGY;
	}

	public final IMFPostUpdateStrategy<?> getPostUpdateStrategy() {
		return POST_UPDATE_STRATEGY;
	}

	/**
	 * @AllowFinal
	 */
	@Override
	public final Class<IAttributesRestrictionCondition> getPublicType() {
		return PUBLIC_TYPE;
	}
}
