package com.cyderex.commons.mf.ui.viewers;

import com.cyderex.commons.mf.IMFElement;

/**
 * Tells which root (the XPath of the part of the model an editor page shows) an element lies in.
 */
public interface IMFRootXPathProvider {

	String computeCurrentRootXPath(IMFElement element);
}
