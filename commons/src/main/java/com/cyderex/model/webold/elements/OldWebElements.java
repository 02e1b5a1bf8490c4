package com.cyderex.model.webold.elements;

import com.cyderex.model.elements.MElements;
import org.dom4j.Element;

/**
 * Queries over old web model elements.
 */
public class OldWebElements extends MElements {

	protected OldWebElements() {
	}

	/** True for the elements that can carry layout decorations (site views, areas, pages, master pages). */
	public static boolean isLayoutDecorationHolder(Element element) {
		return isNamed(element, "WebModel", "SiteView", "Area", "Page", "MasterPage", "MasterContainer", "Alternative");
	}
}
