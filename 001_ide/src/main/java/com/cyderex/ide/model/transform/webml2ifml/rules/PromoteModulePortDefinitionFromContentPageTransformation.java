/*
 * Moves the port definition node out of its content page: it is detached from its current parent
 * and appended as the last child of the hybrid module definition returned by
 * getAncestorHybridModule.
 */
package com.cyderex.ide.model.transform.webml2ifml.rules;

import com.cyderex.commons.dom4j.transform.TransformationContext;
import com.cyderex.ide.model.transform.IdManager;

import org.dom4j.Element;
import org.dom4j.Node;

final 
class PromoteModulePortDefinitionFromContentPageTransformation 
extends AbstractNodeTransformation {

	public PromoteModulePortDefinitionFromContentPageTransformation(IdManager idManager) {
		super(idManager);
	}

	@Override
	public 
	void doTransform(Node node, TransformationContext ctx) {
		
		Element portDefinition = (Element)node;
		Element hybridModuleDefinition = getAncestorHybridModule(portDefinition);
		hybridModuleDefinition.add(portDefinition.detach());
	}
}
