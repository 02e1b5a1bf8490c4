/*
 * Turns flows that use automatic parameter coupling into flows with explicit ParameterBinding
 * children. For every flow visited, it also records the flow's target id in the caller's set. The
 * bindings come from the Explorer over the transitional document, and afterwards the
 * automaticCoupling attribute is removed.
 */
package com.cyderex.ide.model.transform.webml2ifml.rules;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.cyderex.commons.dom4j.transform.TransformationContext;
import com.cyderex.ide.model.transform.IdManager;
import com.cyderex.ide.model.transform.webml2ifml.AbstractWebML2IFMLProjectConverterHandler;
import com.cyderex.ide.model.transform.webml2ifml.WebML2IFMLTransformerHelper;
import com.cyderex.model.query.Explorer;

import java.util.Map;
import java.util.Set;

import org.dom4j.Element;
import org.dom4j.Node;

final class ExplicitAutomaticBindingsTransformation extends AbstractExplicitBindingsTransformation {
	
	private final Set<String> fTargetIds;
	
	public ExplicitAutomaticBindingsTransformation(
			IdManager idManager,
			AbstractWebML2IFMLProjectConverterHandler converterHandler,
			Set<String> targetIds) {
		super(idManager, converterHandler);
		fTargetIds = Preconditions.checkNotNull(targetIds);
	}
	
	@Override
	public void doTransform(Node node, TransformationContext transformationContext) {
		Element flow = (Element)node;
		
		// This is recorded before any early return, so every visited flow counts as a target. A
		// flow without to adds the empty string.
		fTargetIds.add(flow.attributeValue("to", ""));
		
		if (!"true".equals(flow.attributeValue("automaticCoupling"))) {
			return;
		}
		
		// Skip flows placed directly inside an operation group
		if ("OperationGroup".equals(flow.getParent().getQualifiedName())) {
			return;
		}
		
		final Explorer explorer = getTransitionalContextExplorer(node.getDocument());
		
		// One binding is added per map returned for the flow. Its name joins the input and output
		// labels with an underscore, and every binding gets the same id, prefix:par.
		for (Map<String, String> map : explorer.intModel().getAutomaticParameterBindings(flow)) {
			final String source = map.get("source");
			final String target = map.get("target");
			final String inputLabel = map.get("inputLabel");
			final String outputLabel = map.get("outputLabel");
			assert !Strings.isNullOrEmpty(source);
			assert !Strings.isNullOrEmpty(target);
			
			// Add an explicit parameter binding marked as new
			WebML2IFMLTransformerHelper.markAsNewElement(flow.addElement("ParameterBinding")
					.addAttribute("id", "prefix:par")
					.addAttribute("name", inputLabel + "_" + outputLabel)
					.addAttribute("source", source)
					.addAttribute("target", target));
		}
		
		// Cleared only after the bindings are written; flows skipped above keep the attribute.
		flow.addAttribute("automaticCoupling", null);
	}
	
}
