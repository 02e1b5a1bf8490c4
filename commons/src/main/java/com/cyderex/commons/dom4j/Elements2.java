package com.cyderex.commons.dom4j;

import org.dom4j.Element;

public final class Elements2 {

	private Elements2() {
	}

	/** The tokens of the attribute's value; empty when the attribute is missing. */
	public static TokenList attributeTokens(Element element, String attributeName) {
		return new TokenList(element.attributeValue(attributeName));
	}

	/** Whether the descendant lies strictly inside the ancestor. */
	public static boolean contains(Element ancestor, Element descendant) {
		for (Element e = descendant.getParent(); e != null; e = e.getParent()) {
			if (e == ancestor) {
				return true;
			}
		}
		return false;
	}
}
