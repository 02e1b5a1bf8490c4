/*
 * Moves landmark, protected and secure settings from an input port definition onto the single
 * element its success flow leads to, then clears those attributes from the port definition. The
 * port definition must have exactly one outgoing success flow. Its target must exist and must not
 * be a success, error or output port definition; otherwise a RuntimeException is thrown.
 */
package com.cyderex.ide.model.transform.webml2ifml.rules;

import com.google.common.base.Optional;
import com.cyderex.commons.dom4j.Elements;
import com.cyderex.commons.dom4j.transform.TransformationContext;
import com.cyderex.commons.mf.MFDebug;
import com.cyderex.ide.model.transform.IdManager;
import com.cyderex.ide.model.transform.webml2ifml.pretransform.PreTransformer;

import java.util.Collection;

import org.dom4j.Element;
import org.dom4j.Node;

final class TransferInputPortDefinitionLPSPropertiesTransformation extends AbstractNodeTransformation {
	public TransferInputPortDefinitionLPSPropertiesTransformation(IdManager idManager) {
		super(idManager);
	}

	@Override
	public void doTransform(Node target, TransformationContext context) {
		Element inputPortDefinition = (Element) target;
		LandmarkPropertyInfo landmarkInfo = LandmarkPropertyInfo.get(inputPortDefinition);
		boolean isProtected = "true".equals(inputPortDefinition.attributeValue("protected"));
		boolean isSecure = "true".equals(inputPortDefinition.attributeValue("secure"));

		// A port definition with none of the three settings is left untouched, and needs no
		// success flow.
		if (landmarkInfo == null && !isProtected && !isSecure) {
			return;
		}
		/// #In the hybrid case, we assume that the input port definition has 
		/// just one flow going to the first element of the page. The landmark
		/// of the page is then set as the landmark of the first element of the page
		Collection<Element> outgoingSuccessFlows = Elements.elements(inputPortDefinition, PreTransformer.FlowType.SUCCESS_FLOW.qualifiedName);
		// Zero success flows and more than one both throw here.
		if(outgoingSuccessFlows.size() != 1){
			throw new RuntimeException(
					"The following input port definition with entrance properties has no outgoing success flow :\n" + inputPortDefinition.asXML());
		}
		Element flow = outgoingSuccessFlows.iterator().next();
		Optional<Element> targetElementOptional = getIdManager().getElementById(inputPortDefinition.getDocument(), flow.attributeValue("to"));
		Element targetElement = targetElementOptional.isPresent() ? targetElementOptional.get() : null;
		if(targetElement == null || 
				("SuccessPortDefinition".equals(targetElement.getQualifiedName()) ||
						"ErrorPortDefinition".equals(targetElement.getQualifiedName()) ||
						"OutputPortDefinition".equals(targetElement.getQualifiedName()))){
			throw new RuntimeException("Invalid target element:\n" + MFDebug.getDebugString(targetElement));
		}
		//LPS
		if(landmarkInfo != null){
			Element owner = landmarkInfo.getOwner();
			// Padding with spaces makes the replace match whole space-separated ids only. Example:
			// landmarks "a ipd1 b", old value "ipd1", target "v7" gives " a ipd1 b " → " a v7 b "
			// → "a v7 b", while an id "ipd10" would not match.
			String oldValue = ' ' + owner.attributeValue("landmarks", "") + ' ';
			String newValue = oldValue.replace(' ' + landmarkInfo.getOldValue() + ' ',
					' ' + targetElement.attributeValue("id") + ' ').trim();
			owner.addAttribute("landmarks", newValue);
			
			targetElement.addAttribute("landmark", "true");
			// The port definition's own name is used when present, else the parent's name plus "
			// Input".
			targetElement.addAttribute("name", inputPortDefinition.attributeValue("name", inputPortDefinition.getParent().attributeValue("name") + " Input"));
		}
		if(isProtected){
			targetElement.addAttribute("protected", "true");
		}
		if(isSecure){
			targetElement.addAttribute("secure", "true");
		}
		
		// Setting null removes the attributes, so this rule finds nothing to do if it runs on the
		// same element again.
		inputPortDefinition.addAttribute("landmark", null);
		inputPortDefinition.addAttribute("protected", null);
		inputPortDefinition.addAttribute("secure", null);
	}

}
