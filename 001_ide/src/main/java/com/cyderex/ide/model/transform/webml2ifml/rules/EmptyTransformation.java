/*
 * doTransform casts its target to Document, so this rule must be applied to a document node; any
 * other node fails with ClassCastException.
 */
package com.cyderex.ide.model.transform.webml2ifml.rules;

import com.cyderex.commons.dom4j.transform.TransformationContext;
import com.cyderex.commons.startup.commons.MFDebugHelper;
import com.cyderex.ide.model.transform.IdManager;

import org.dom4j.Document;
import org.dom4j.Node;

/**
 * Transformation that leaves the document unchanged, only dumping it when debugging is enabled.
 */
final class EmptyTransformation extends AbstractNodeTransformation {

	public EmptyTransformation(IdManager idManager) {
		super(idManager);
	}

	@Override
	public void doTransform(Node target, TransformationContext context) {

		Document doc = (Document) target;

		if(MFDebugHelper.ENABLED){
			System.out.println(doc.asXML());
		}
	}
}
