/*
 * Gives each outgoing data flow of a module that has no codeRef one codeRef per output port of the
 * module's definition, copying the flow once for every port after the first. doTransform resolves
 * the definition through the IdManager, filters the flows, collects the port ids and rewrites the
 * flows. duplicate builds each copy through the TransformationContext using cloneHelper.
 */
package com.cyderex.ide.model.transform.webml2ifml.rules;

import com.google.common.base.Optional;
import com.google.common.base.Strings;
import com.google.common.collect.HashMultimap;
import com.google.common.collect.Lists;
import com.google.common.collect.Multimap;
import com.google.common.collect.Sets;
import com.cyderex.commons.dom4j.Elements;
import com.cyderex.commons.dom4j.transform.NodeChanger;
import com.cyderex.commons.dom4j.transform.TransformationContext;
import com.cyderex.ide.model.transform.IdManager;
import com.cyderex.ide.model.transform.webml2ifml.WebML2IFMLTransformerHelper;
import com.cyderex.ide.model.transform.webml2ifml.pretransform.PreTransformer;

import java.util.Collection;
import java.util.Iterator;
import java.util.Set;

import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.Node;

final class DuplicateDataFlowsWithImplicitPortCodeRefsTransformation extends
		AbstractNodeTransformation {

	/**
	 * Node changer passed to the context for every clone this instance makes.
	 */
	private final NodeChanger cloneHelper;


	public DuplicateDataFlowsWithImplicitPortCodeRefsTransformation(
			IdManager idManager) {
		super(idManager);

		cloneHelper = new DefaultNodeCloneChanger("F");
	}

	@Override
	public void doTransform(Node target, TransformationContext context) {

		Element module = (Element) target;

		String moduleId = module.attributeValue("id");
		Document document = module.getDocument();


		String definitionValue = module.attributeValue("definition");
		if (Strings.isNullOrEmpty(definitionValue)) {
			// can't resolve the definition
			return;
		}

		Optional<Element> o = getIdManager().getElementById(document,
						definitionValue);

		if (!o.isPresent()) {
			// can't resolve the definition
			return;
		}

		Element moduleDefinition = o.get();

		// Copied into a new list so that dropping flows that already have a codeRef does not
		// change the module element.
		Collection<Element> outgoingDataFlows = Lists.newArrayList(Elements.elements(
				module, PreTransformer.FlowType.DATA_FLOW.qualifiedName));

		for (Iterator<Element> i = outgoingDataFlows.iterator(); i.hasNext();) {
			Element flow = i.next();

			if (!Strings.isNullOrEmpty(flow.attributeValue("codeRef"))) {
				// flow has a codeRef set -> remove it from outgoingFlows
				i.remove();
			}
		}

		if (outgoingDataFlows.isEmpty()) {
			return;
		}

		Set<String> allCodeRefs = Sets.newHashSet();
		Multimap<String, String> outputPortIdsByOldQualifiedName = HashMultimap
				.create();
		// collect the output port definitions of the module definition
		for (Element outputPortDefinition : Elements.elements(
				moduleDefinition, "OutputPortDefinition")) {

			String definitionId = outputPortDefinition.attributeValue("id");

			String oldTag = WebML2IFMLTransformerHelper
					.getOldTag(outputPortDefinition);

			// A second port definition with the same old tag aborts the transformation with a
			// RuntimeException before any flow is changed.
			if (!outputPortIdsByOldQualifiedName.get(oldTag).isEmpty()) {
				// check that we have a unique matching for the outputs
				throw new RuntimeException("The module with id='" + moduleId
						+ "' has outgoing data flow with ambiguous code ref.");
			}

			outputPortIdsByOldQualifiedName.put(oldTag, definitionId);

			allCodeRefs.add(definitionId);
		}


		if (allCodeRefs.isEmpty()) {
			// no output ports to bind the flows to
			return;
		}

		// add unique codeRef to outgoing dataflows
		for (Element outgoingDataFlow : outgoingDataFlows) {

			// adjust the outgoingDataFlow to point to the first of the codeRef
			Iterator<String> i = allCodeRefs.iterator();
			// Port ids come in HashSet order, so which port the original flow keeps is not fixed.
			// With three ports, the flow takes one codeRef and two clones are added for the other
			// two.
			outgoingDataFlow.addAttribute("codeRef", i.next());

			// clone the flow for the other outputs
			while(i.hasNext()){
				Element clone = duplicate(outgoingDataFlow, context);
				clone.addAttribute("codeRef", i.next());
			}
		}

	}

	/**
	 * Clones the flow under the same parent and clears the copied codeRef, then applies
	 * ensureNoRndId and markAsNewElement. The caller sets the clone's codeRef afterwards.
	 */
	private Element duplicate(Element masterDataFlow,
			TransformationContext context) {
		Element clone = context.createElementClone(masterDataFlow.getParent(),
				masterDataFlow, cloneHelper);
		clone.addAttribute("codeRef", null);
		WebML2IFMLTransformerHelper.ensureNoRndId(clone);
		WebML2IFMLTransformerHelper.markAsNewElement(clone);

		return clone;
	}
}
