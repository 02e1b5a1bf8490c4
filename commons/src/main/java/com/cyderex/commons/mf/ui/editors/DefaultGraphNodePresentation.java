/*
 * Reads a node's position from two attributes of its model element and hands it to the node
 * configuration as a GraphModelInfo; model children pass through unchanged. Each coordinate is
 * parsed on its own, so a bad x value leaves y intact.
 */
package com.cyderex.commons.mf.ui.editors;

import java.util.List;

import com.cyderex.commons.mf.IMFElement;

/**
 * A node placed at the coordinates kept in two attributes of its element (e.g. gr:x, gr:y);
 * with empty attribute names the node has no stored place (0, 0).
 */
public class DefaultGraphNodePresentation implements IMFGraphNodePresentation {

	private final String xQualifiedName;

	private final String yQualifiedName;

	public DefaultGraphNodePresentation(String xQualifiedName, String yQualifiedName) {
		this.xQualifiedName = xQualifiedName;
		this.yQualifiedName = yQualifiedName;
	}

	public String getXQualifiedName() {
		return xQualifiedName;
	}

	public String getYQualifiedName() {
		return yQualifiedName;
	}

	public IMFGraphNodeConfig.GraphModelInfo getGraphModelInfo(IMFElement model, IMFGraphNodeConfig nodeConfig) {
		return new IMFGraphNodeConfig.GraphModelInfo(coordinate(model, xQualifiedName),
				coordinate(model, yQualifiedName));
	}

	private static int coordinate(IMFElement model, String attribute) {
		if (attribute == null || attribute.length() == 0) {
			return 0;
		}
		// A value such as "12.6" rounds to 13; a blank or non-numeric value gives 0 instead of an
		// error, so a node with a broken attribute falls back to the origin.
		String value = model.valueOf("@" + attribute).trim();
		try {
			return value.length() == 0 ? 0 : (int) Math.round(Double.parseDouble(value));
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	public List<?> processModelChildren(List<?> children, IModelChildrenBuilderContext context) {
		return children;
	}

	protected void checkModelPublicType(Class<? extends IMFElement> publicType) {
	}
}
