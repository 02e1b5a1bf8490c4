package com.cyderex.mf.core;

import java.util.List;

import org.dom4j.Element;

/**
 * An element of a model document; its interface's getters and setters read and write the XML
 * element (see {@link ModelReader}).
 */
public interface IModelElement {

	IModelDocument getDocument();

	/** The parent element, null for the root or a detached element. */
	IModelElement getParent();

	/** Same as {@link #getParent()}. */
	IModelElement getParentElement();

	/** The text of a property ("" when unset, no default applied). */
	String getStringValue(Class<? extends IModelProperty> property);

	Class<? extends IModelElement> getPublicType();

	/** The child elements of known types, in document order. */
	List<IModelElement> getChildren();

	String valueOf(String xpath);

	List<IModelElement> selectElements(String xpath);

	/** Same as {@link #selectElements(String)}. */
	List<IModelElement> select(String xpath);

	/** The first element xpath selects from this one (e.g. a path of Models.getUniqueXmlPath), or null. */
	IModelElement selectSingle(String xpath);

	/** The text content of the element. */
	String getText();

	Element getXmlElement();

	/** A copy of the element (and its children) in a new document of its own. */
	IModelElement createDetachedCopy();
}
