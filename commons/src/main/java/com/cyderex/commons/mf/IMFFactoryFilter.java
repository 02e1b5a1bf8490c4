package com.cyderex.commons.mf;

import org.dom4j.Element;

/**
 * Chooses a model class for XML elements that a qualified name alone does not decide.
 */
public interface IMFFactoryFilter {

	boolean accept(Element elem);
}
