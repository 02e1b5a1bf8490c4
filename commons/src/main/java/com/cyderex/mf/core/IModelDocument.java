package com.cyderex.mf.core;

import org.dom4j.Document;

/**
 * A model document: its XML document and the model elements wrapping its elements.
 */
public interface IModelDocument {

	IMetaModel getMetaModel();

	<T extends IModelElement> T getRootElement();

	Document getXmlDocument();

	/** A new detached element of the type (add it with an adder or setter). */
	<T extends IModelElement> T create(Class<T> type);

	IModelUpdateSession startUpdate();

	/** Ends the session; listeners hear of the changes made since it started. */
	void endUpdate();

	/** The current session (one is started if none is open). */
	IModelUpdateSession getUpdateSession();

	void addModelChangedListener(IModelChangedListener listener);

	void removeModelChangedListener(IModelChangedListener listener);

	String valueOf(String xpath);

	/**
	 * Writes the document (indented when no format is given), with the attributes the predicate
	 * accepts (all when null).
	 */
	void toXml(java.io.Writer writer, org.dom4j.io.OutputFormat format,
			com.google.common.base.Predicate<? super org.dom4j.Attribute> attributePredicate) throws java.io.IOException;

	String getXMLEncoding();

	void setXMLEncoding(String encoding);
}
