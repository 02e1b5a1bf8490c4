/*
 * Flattens an operation group into its parent action definition when the group holds nothing that
 * still needs it. The first removability check ignores the transaction flag and any error flow.
 * canSimplify then requires that the parent is an ActionDefinition with exactly one OperationGroup
 * and no non-empty Operations of its own. Next, the transaction flag is lifted to the parent, and
 * the outgoing error flow is folded into the parent's defaultErrorPortDefinition when possible. A
 * second check, which now counts the transaction flag and any error flow, decides whether
 * removeOperationGroup moves the children up and drops the group.
 */
package com.cyderex.ide.model.transform.webml2ifml.rules;

import com.google.common.base.Optional;
import com.google.common.base.Strings;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.cyderex.commons.dom4j.Elements;
import com.cyderex.commons.dom4j.transform.TransformationContext;
import com.cyderex.ide.model.transform.IdManager;
import com.cyderex.ide.model.transform.webml2ifml.WebML2IFMLTransformerHelper;
import com.cyderex.ide.model.transform.webml2ifml.pretransform.PreTransformer;

import java.util.List;
import java.util.Map;

import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.Node;

final class RemoveSimpleOperationGroupTransformation extends AbstractNodeTransformation {
	public RemoveSimpleOperationGroupTransformation(IdManager idManager) {
		super(idManager);
	}

	@Override
	public void doTransform(Node target, TransformationContext context) {
		Element operationGroup = (Element) target;
		if (!canBeRemoved(operationGroup, false)) {
			return;
		}
		if(!canSimplify(operationGroup)){
			return;
		}
		
		// Removing the flag from the group, by setting it to null, matters: the later
		// canBeRemoved(group, true) check returns false while the group still says
		// transaction="true".
		if ("true".equals(operationGroup.attributeValue("transaction"))) {
			operationGroup.getParent().addAttribute("transaction", "true");
			operationGroup.addAttribute("transaction", null);
		}
		{
			// The error flow is absorbed only if every binding is a constant. If the target port
			// definition is not found, the flow stays, and the final check then keeps the group.
			Element outgoingErrorFlow = operationGroup.element(PreTransformer.FlowType.ERROR_FLOW.qualifiedName);
			if (outgoingErrorFlow != null) {
				Document document = outgoingErrorFlow.getDocument();
				Optional<Element> op = getElementById(document, outgoingErrorFlow.attributeValue("to"));
				if (op.isPresent()) {
					Element portDefinition = op.get();
					boolean canBeRemoved = true;
					Map<String, Element> targetParamsById = null;
					Map<Element, String> targetParam2value = Maps.newHashMap();
					// Each binding must have no source or sourceParameterBinding, and must have a
					// constant value. The value is "" when blank, otherwise sourceValue. Its
					// target must name a PortDefinitionParameter of the port definition that has
					// no value yet. The first failing binding stops the loop with canBeRemoved
					// false.
					for (Element pb : Elements.elements(outgoingErrorFlow, "ParameterBinding")) {
						if (!Strings.isNullOrEmpty(pb.attributeValue("source"))
								|| !Strings.isNullOrEmpty(pb.attributeValue("sourceParameterBinding"))) {
							canBeRemoved = false;
							break;
						}

						String value = null;
						if ("true".equals(pb.attributeValue("blank"))) {
							value = "";
						} else {
							value = pb.attributeValue("sourceValue");
						}

						if (value == null) {
							canBeRemoved = false;
							break;
						}

						String targetParamId = pb.attributeValue("target");
						if (Strings.isNullOrEmpty(targetParamId)) {
							canBeRemoved = false;
							break;
						}

						// The parameter map is built lazily, once, on the first binding that
						// reaches this point. A flow with no bindings never builds it.
						if (targetParamsById == null) {
							targetParamsById = createTargetParamsById(portDefinition);
						}

						Element targetParam = targetParamsById.get(targetParamId);
						if (targetParam == null || !Strings.isNullOrEmpty(targetParam.attributeValue("value"))) {
							canBeRemoved = false;
							break;
						}
						targetParam2value.put(targetParam, value);
					}

					// Values are written only after all bindings have been validated, so a
					// rejected flow leaves every parameter untouched.
					if (canBeRemoved && !targetParam2value.isEmpty()) {
						for (Map.Entry<Element, String> entry : targetParam2value.entrySet()) {
							Element targetParam = entry.getKey();
							String value = entry.getValue();
							targetParam.addAttribute("value", value);
						}
					}

					// A flow with zero bindings is still accepted here. The parent just gets the
					// port definition id, and the flow is detached.
					if (canBeRemoved) {
						operationGroup.getParent().addAttribute("defaultErrorPortDefinition",
								portDefinition.attributeValue("id"));
						outgoingErrorFlow.detach();
					}
				}
			}
		}

		// Example: if the group was transactional and its error flow was rejected above, the flow
		// is still present, so this returns false and the group stays.
		if(canBeRemoved(operationGroup, true)){
			removeOperationGroup(operationGroup);
		}
	}

	private static Map<String, Element> createTargetParamsById(Element portDefinition) {
		Map<String, Element> map = Maps.newHashMap();
		for (Element param : Elements.elements(portDefinition, "PortDefinitionParameter")) {
			map.put(param.attributeValue("id"), param);
		}
		return map;
	}

	/**
	 * Requires the parent to be an ActionDefinition with exactly one OperationGroup, and with no
	 * Operations child or only an empty one. This is why removeOperationGroup can merge the
	 * group's operations without mixing them into existing ones.
	 */
	private boolean canSimplify(Element operationGroup){
		Element parent = operationGroup.getParent();
		if(!"ActionDefinition".equals(parent.getQualifiedName())){
			return false;
		}
		
		if(parent.elements("OperationGroup").size() != 1){
			return false;
		}
		
		Element operations = parent.element("Operations");
		if(operations != null && operations.elementIterator().hasNext()){
			return false;
		}
		return true;
	}
	
	/**
	 * An empty group, or one whose only child is an empty Operations, is removable even if
	 * protected. Otherwise protected="true" blocks removal. When checkTransaction is set, so do
	 * transaction="true" and a direct error-flow child.
	 */
	private static boolean canBeRemoved(Element operationGroup, boolean checkTransaction) {
		List<Element> elements = Elements.elements(operationGroup);

		if (elements.isEmpty()) {
			return true;
		}

		if (elements.size() == 1) {
			Element single = elements.iterator().next();
			if ("Operations".equals(single.getQualifiedName()) && !Elements.elementIterator(single).hasNext()) {
				return true;
			}
		}

		if ("true".equals(operationGroup.attributeValue("protected"))) {
			return false;
		}

		if (checkTransaction) {
			if ("true".equals(operationGroup.attributeValue("transaction"))) {
				return false;
			}

			if (operationGroup.element(PreTransformer.FlowType.ERROR_FLOW.qualifiedName) != null) {
				return false;
			}
		}
		return true;

	}
	
	/**
	 * Operations from the group's Operations child are appended, in document order, to the
	 * parent's Operations, which is created and marked new if absent. Every other child is
	 * appended directly to the parent afterwards. The emptied old Operations element leaves
	 * together with the group.
	 */
	private static void removeOperationGroup(Element operationGroup) {
		Element parent = operationGroup.getParent();
		List<Element> elementsToMove = Lists.newArrayList();
		List<Element> operationsToMove = Lists.newArrayList();
		Element oldOperations = null;
		for (Element child : Elements.elements(operationGroup)) {
			String childTag = child.getQualifiedName();
			if ("Operations".equals(childTag)) {
				oldOperations = child;
				operationsToMove.addAll(Elements.elements(oldOperations));
			} else {
				elementsToMove.add(child);
			}
		}

		if (!operationsToMove.isEmpty()) {
			Element newOperations = parent.element("Operations");
			if (newOperations == null) {
				newOperations = parent.addElement("Operations");
				WebML2IFMLTransformerHelper.markAsNewElement(newOperations);
			}

			for (Element operation : operationsToMove) {
				newOperations.add(operation.detach());
			}
		}

		for (Element child : elementsToMove) {
			parent.add(child.detach());
		}

		operationGroup.detach();
	}
}
