/*
 * Base for conditional visibility elements. It fixes one update strategy for all of them and makes
 * the getter final, so subclasses cannot override it.
 */
package com.cyderex.ide.internal.model;

import com.cyderex.commons.mf.operations.IMFUpdateStrategy;
import com.cyderex.ide.core.operations.ConditionalVisibilityUpdateStrategy;
import com.cyderex.ide.model.IConditionalVisibility;

import org.dom4j.Element;

abstract class ConditionalVisibility extends LayoutElement
		implements
			IConditionalVisibility {
	public ConditionalVisibility(Element elem, String modelId) {
		super(elem, modelId);
	}

	/**
	 * A single instance shared by every ConditionalVisibility subclass, whether for fields, cells,
	 * grids, events, attributes or components.
	 */
	private static final IMFUpdateStrategy<?> UPDATE_STRATEGY = new ConditionalVisibilityUpdateStrategy();

	/**
	 * @AllowFinal
	 */
	public final IMFUpdateStrategy<?> getUpdateStrategy() {
		return UPDATE_STRATEGY;
	}
}
