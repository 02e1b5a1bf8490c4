/*
 * Supplies static helpers that append shared property ids to a Guava list builder, so each web
 * comparator builds its PROPERTY_IDS from the same pieces in the same order.
 */
package com.cyderex.ide.ui.compare.comparators.web;

import com.google.common.collect.ImmutableList;
import com.cyderex.commons.mf.operations.AbstractMFClipboardHandler;
import com.cyderex.commons.mf.operations.IClipboardAttributeDescriptor;
import com.cyderex.ide.core.operations.AbstractContainerClipboardHandler;

final class WebComparatorsHelper {

	/**
	 * Only static methods are provided, so no instance is ever needed.
	 */
	private WebComparatorsHelper() {
	}

	/**
	 * Appends two ids: the literal "id" first, then the handler's name attribute.
	 */
	public static void addIdNamePropertyIds(ImmutableList.Builder<String> builder) {
		builder.add("id");
		builder.add(AbstractMFClipboardHandler.NAME_PROPERTY.getAttributeName());
	}

	public static void addGraphHidePropertyId(ImmutableList.Builder<String> builder) {
		builder.add(AbstractContainerClipboardHandler.GR_HIDE_PROPERTY.getAttributeName());
	}

	public static void addGraphXYPropertyIds(ImmutableList.Builder<String> builder) {
		// Each X/Y descriptor is appended in the collection's own iteration order, so the count
		// added equals the collection's size.
		for (IClipboardAttributeDescriptor descr : AbstractMFClipboardHandler.XY_ATTRIBUTES_TO_COPY) {
			builder.add(descr.getAttributeName());
		}
	}

	public static void addGraphBendPointsPropertyId(ImmutableList.Builder<String> builder) {
		// Adds a single bend-points id. NavigationFlowComparator uses it instead of the hide and
		// X/Y ids.
		builder.add(AbstractMFClipboardHandler.BENDPOINTS_ATTRIBUTE_TO_COPY.getAttributeName());
	}

}
