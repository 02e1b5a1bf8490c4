package com.cyderex.commons.dom4j.transform;

import org.dom4j.NodeFilter;

/** Applies a transformation to the nodes that its filter matches. */
public interface Rule {

	NodeFilter getFilter();

	NodeTransformation getTransformation();
}
