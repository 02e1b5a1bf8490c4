package com.cyderex.commons.mf;

import org.dom4j.Element;

/**
 * Chooses the elements of a model that are written.
 */
public interface IMFWriterFilter {

	boolean accept(Element elem);
}
