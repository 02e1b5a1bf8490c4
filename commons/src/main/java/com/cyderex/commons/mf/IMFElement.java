package com.cyderex.commons.mf;

import com.cyderex.commons.mf.operations.IMFClipboardHandler;
import com.cyderex.commons.mf.operations.IMFPostUpdateStrategy;
import com.cyderex.commons.mf.operations.IMFUpdateStrategy;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.dom4j.QName;
import org.eclipse.core.runtime.IAdaptable;

/**
 * An element of a model: a typed view on one XML element of the model document.
 */
public interface IMFElement extends IAdaptable {

	String getModelId();

	QName getQName();

	String getQualifiedName();

	/**
	 * The public interface of the element (e.g. IPage for a Page element).
	 */
	Class<? extends IMFElement> getPublicType();

	IMFElement getParentElement();

	IMFRootElement getRootElement();

	/**
	 * @return the string value of the XPath expression evaluated on this element ("" if nothing
	 *         matches).
	 */
	String valueOf(String xpath);

	/** The XPath expression evaluated as a number (NaN when it is none). */
	Number numberValueOf(String xpath);

	<T extends IMFElement> List<T> selectElements(String xpath);

	<T extends IMFElement> List<T> selectElements(String xpath, Map<String, ?> variables);

	<T extends IMFElement> T selectSingleElement(String xpath);

	<T extends IMFElement> T selectSingleElement(String xpath, Map<String, ?> variables);

	/** selectSingleElement with the parameters bound to the variables $p0, $p1, ... of the XPath. */
	default <T extends IMFElement> T selectSingleElement2(String xpath, Object... params) {
		Map<String, Object> variables = new java.util.HashMap<String, Object>();
		for (int i = 0; i < params.length; i++) {
			variables.put("p" + i, params[i]);
		}
		return selectSingleElement(xpath, variables);
	}

	IMFElement getElementById(String id);

	/** The full ids of the model's elements with the given final id (see the root element). */
	java.util.Set<String> getIdsByFinalId(String id);

	<T extends IMFElement> Set<T> getElementsByQualifiedName(String qualifiedName);

	/**
	 * @return the model elements among the children of this element, in document order.
	 */
	List<IMFElement> getChildren();

	boolean hasChildren();

	/** The next sibling that is a model element, null if none. */
	IMFElement getNextSiblingElement();

	/** An XPath locating the element in its model: id('x') for an element with the id x (see MFElementHelper.computeXPath). */
	String getXPath();

	IMFClipboardHandler getClipboardHandler();

	/** The clipboard handler of another type of the same model. */
	IMFClipboardHandler getClipboardHandler(Class<? extends IMFElement> publicType);

	/** The last part of the element's full id (see {@link MFElementHelper#getFinalId(String)}). */
	String getFinalId();

	/** The text content of the element. */
	String getText();

	IMFUpdateStrategy<?> getUpdateStrategy();

	IMFPostUpdateStrategy<?> getPostUpdateStrategy();
}
