/*
 * Gives each unnamed landmark element the name of the element its definition attribute points to.
 * Elements that already have a name, or are not landmarks, are left as they are. A missing
 * definition, or one without a name, throws a RuntimeException.
 */
package com.cyderex.ide.model.transform.webml2ifml.rules;

import com.google.common.base.Optional;
import com.google.common.base.Strings;
import com.cyderex.commons.dom4j.transform.TransformationContext;
import com.cyderex.ide.model.transform.IdManager;

import org.dom4j.Element;
import org.dom4j.Node;

final class ExplicitNamesForModuleAndActionLandmarkTransformation extends AbstractNodeTransformation {
	
	public ExplicitNamesForModuleAndActionLandmarkTransformation(IdManager idManager) {
		super(idManager);
	}

	@Override
	public void doTransform(Node target, TransformationContext context) {
		Element element = (Element)target;
		
		// Skip elements already having a name
		if (!Strings.isNullOrEmpty(element.attributeValue("name"))) {
			return;
		}
		
		// Skip elements which are not landmarks
		if (LandmarkPropertyInfo.get(element) == null) {
			return;
		}
		
		final String definition = element.attributeValue("definition");
		final Optional<Element> opt = getElementById(element.getDocument(), definition);
		if (!opt.isPresent()) {
			throw new RuntimeException("Missing definition with id " + definition);
		}
		final String defName = opt.get().attributeValue("name");
		if (Strings.isNullOrEmpty(defName)) {
			throw new RuntimeException("Missing name for definition with id " + definition);
		}
		// EntranceInfo.get throws for an unnamed landmark. With this name set it succeeds and can
		// copy the name to a replacement element.
		element.addAttribute("name", defName);
	}
	
}
