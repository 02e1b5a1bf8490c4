package com.cyderex.commons.mf;

import org.dom4j.Element;

/**
 * Builds the model element of the XML elements it accepts.
 */
public interface IMFCustomConstructor {

	boolean accept(Element xml);

	IMFElement build(Element xml, String modelId);
}
