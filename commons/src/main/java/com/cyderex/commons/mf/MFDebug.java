/*
 * Builds short, readable descriptions of elements for error messages. It accepts both a raw XML
 * element and a model element, and returns "null" for a null argument rather than failing.
 */
package com.cyderex.commons.mf;

import com.cyderex.commons.internal.mf.MFElement;

import org.dom4j.Element;

/**
 * Texts describing elements in error messages.
 */
public final class MFDebug {

	private MFDebug() {
	}

	/** The element's qualified name, id, name and location in its document. */
	public static String getDebugString(Element elem) {
		if (elem == null) {
			return "null";
		}
		// An XML element that carries its model element as data is described by the richer model
		// form, which adds the class name.
		Object data = elem.getData();
		if (data instanceof IMFElement) {
			return getDebugString((IMFElement) data);
		}
		StringBuilder sb = new StringBuilder("<").append(elem.getQualifiedName()).append(">");
		if (elem.attributeValue("id") != null) {
			sb.append(" id='").append(elem.attributeValue("id")).append('\'');
		}
		if (elem.attributeValue("name") != null) {
			sb.append(" name='").append(elem.attributeValue("name")).append('\'');
		}
		// Both the id and the name parts are left out when their attributes are absent.
		return sb.append(" at ").append(MFElementHelper.computeXPath(elem)).toString();
	}

	/**
	 * The element's class, qualified name, id, name and location in its document.
	 */
	public static String getDebugString(IMFElement elem) {
		if (elem == null) {
			return "null";
		}
		StringBuilder sb = new StringBuilder();
		sb.append(elem.getClass().getSimpleName()).append(" <").append(elem.getQualifiedName()).append(">");
		// valueOf returns "" when nothing matches, so an empty value means the element has no id
		// or an empty one, and that part is skipped.
		String id = elem.valueOf("@id");
		if (id.length() > 0) {
			sb.append(" id='").append(id).append('\'');
		}
		String name = elem.valueOf("@name");
		if (name.length() > 0) {
			sb.append(" name='").append(name).append('\'');
		}
		// computeXPath(IMFElement) casts to MFElement to reach the DOM element, so other
		// implementations get no location at all.
		if (elem instanceof MFElement) {
			sb.append(" at ").append(MFElementHelper.computeXPath(elem));
		}
		return sb.toString();
	}
}
