package com.cyderex.commons.mf;

import com.cyderex.commons.dom4j.IElementExpander;

/**
 * Marker of the objects that expand the elements of a root element on demand (e.g. the elements
 * stored in other files of a multi-file project).
 */
public interface IMFExpander extends IElementExpander {
}
