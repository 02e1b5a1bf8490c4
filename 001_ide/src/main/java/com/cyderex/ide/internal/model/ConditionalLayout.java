/*
 * Base for conditional layout elements. It fixes a single update strategy for all of them and
 * makes the getter final, so subclasses cannot replace it.
 */
package com.cyderex.ide.internal.model;

import com.cyderex.commons.mf.operations.IMFUpdateStrategy;
import com.cyderex.ide.core.operations.ConditionalLayoutUpdateStrategy;
import com.cyderex.ide.model.IConditionalLayout;

import org.dom4j.Element;

abstract class ConditionalLayout extends LayoutElement implements IConditionalLayout {
	public ConditionalLayout(Element elem, String modelId) {
		super(elem, modelId);
	}

	/**
	 * One instance serves every subclass of ConditionalLayout, so any state inside it is shared
	 * across them all.
	 */
	private static final IMFUpdateStrategy<?> UPDATE_STRATEGY = new ConditionalLayoutUpdateStrategy();

	/**
	 * @AllowFinal
	 */
	public final IMFUpdateStrategy<?> getUpdateStrategy() {
		return UPDATE_STRATEGY;
	}
}
