/*
 * Appends "fc" to the target element's id, so "page1" becomes "page1fc". A missing id gives
 * "nullfc", since concatenating a null String yields "null".
 */
package com.cyderex.ide.model.transform.webml2ifml.rules;

import com.cyderex.commons.dom4j.transform.TransformationContext;
import com.cyderex.ide.model.transform.IdManager;

import org.dom4j.Element;
import org.dom4j.Node;

final class TestChangeIdTransformation extends AbstractNodeTransformation {
	public TestChangeIdTransformation(IdManager idManager) {
		super(idManager);
	}
	
	@Override
	protected void doTransform(Node target, TransformationContext context) {
		Element element = (Element) target;
		String oldId = element.attributeValue("id");
		String newId = oldId + "fc";
		element.addAttribute("id", newId);
	}
}
