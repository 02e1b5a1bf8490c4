package com.cyderex.commons.mf.ui.validation;

import org.dom4j.Element;

/**
 * A check of plain XML elements.
 */
public interface IXMLCheck extends ICheck<Element> {
}
