/*
 * For operations placed directly under an Operations element that carry entrance properties, adds
 * a temporary input parameter for each input the Explorer reports, copying its name and label.
 * Whether an operation counts as a runtime entrance decides whether EntranceInfo captures a forced
 * id. That in turn depends on the target id set passed in, which must already hold the flow
 * targets when an operation is visited.
 */
package com.cyderex.ide.model.transform.webml2ifml.rules;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.cyderex.commons.dom4j.transform.TransformationContext;
import com.cyderex.ide.model.transform.IdManager;
import com.cyderex.ide.model.transform.webml2ifml.AbstractWebML2IFMLProjectConverterHandler;
import com.cyderex.ide.model.transform.webml2ifml.WebML2IFMLTransformerHelper;
import com.cyderex.model.query.Explorer;

import java.util.List;
import java.util.Set;

import org.dom4j.Element;
import org.dom4j.Node;

final class ExplicitInputForEntranceElementsTransformation extends AbstractExplicitBindingsTransformation {
	
	private final Set<String> fTargetIds;
	
	public ExplicitInputForEntranceElementsTransformation(
			IdManager idManager,
			AbstractWebML2IFMLProjectConverterHandler converterHandler,
			Set<String> targetIds) {
		super(idManager, converterHandler);
		fTargetIds = Preconditions.checkNotNull(targetIds);
	}

	/**
	 * Returns true only when neither exclusion applies. An id in targetIds means some flow already
	 * leads to the element.
	 */
	private static boolean isRuntimeEntrance(Element element, Set<String> targetIds) {
		// Skip side component capable elements
		if (WebML2IFMLTransformerHelper.isSideComponentCapable(element)) {
			return false;
		}
		// Skip elements used as flow targets
		final String elementId = element.attributeValue("id");
		if (targetIds.contains(elementId)) {
			return false;
		}
		// Keep element as runtime entrance point
		return true;
	}
	
	@Override
	public void doTransform(Node node, TransformationContext transformationContext) {
		final Element element = (Element)node;
		final String elementId = element.attributeValue("id");
		
		// Only operations with an id are handled
		if (Strings.isNullOrEmpty(elementId)) {
			return;
		}
		final Element parent = element.getParent();
		if (parent == null || !"Operations".equals(parent.getQualifiedName())) {
			return;
		}
		
		// The runtime flag only decides whether a forced id is captured. Protected operations get
		// one either way, and the forced id alone makes hasEntranceProperties true.
		final EntranceInfo entranceInfo = EntranceInfo.get(element, isRuntimeEntrance(element, fTargetIds));
		
		// Skip elements without entrance properties
		if (!entranceInfo.hasEntranceProperties()) {
			return;
		}
		
		// Add temporary input parameters for the operation inputs
		final Explorer explorer = getTransitionalContextExplorer(node.getDocument());
		
		final List<Element> inputParameters = explorer.intModel().getInputParameters(element);
		 
		if (inputParameters.isEmpty()) {
			return;
		}
		
		// One temporary parameter is added per input, in the order the Explorer returns them.
		for (Element inputParameter : inputParameters) {
			final String name = inputParameter.attributeValue("name");
			final String label = inputParameter.attributeValue("label");
			WebML2IFMLTransformerHelper.addTempInputParam(element, name, label);
		}
	}
	
}
