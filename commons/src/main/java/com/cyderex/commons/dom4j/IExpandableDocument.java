package com.cyderex.commons.dom4j;

import org.dom4j.Document;

/** A document whose elements show the attributes that its expander computes. */
public interface IExpandableDocument extends Document {

	/** Sets the expander; null shows the stored attributes. */
	void setElementExpander(IElementExpander expander);

	IElementExpander getElementExpander();
}
