/*
 * Nested groups are handled first: each is passed to convert and then removed by
 * OperationGroupRemover. For ActionDefinition and OperationGroup containers, the operations,
 * set-context events and actions then go to ActionsFactorizer. The options come from an
 * OperationGroup's transaction and protected attributes. Finally an empty Events child is dropped
 * and those two attributes are cleared.
 */
package com.cyderex.ide.model.transform.webml2ifml.rules.chain;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableSet;
import com.cyderex.ide.model.transform.webml2ifml.AbstractWebML2IFMLProjectConverterHandler;
import com.cyderex.ide.model.transform.webml2ifml.rules.EntranceInfo;

import org.dom4j.Element;

/*
 * Transforms each OperationGroup and each Operation of an
 * ActionDefinition/OperationGroup into actions; Jobs and ServicePorts
 * only get their operation groups removed.
 */
@SuppressWarnings("unchecked")
final class OmlConverter extends AbstractConverter {

	/**
	 * No instance fields are declared, so one shared instance serves every call.
	 */
	private static final OmlConverter INSTANCE= new OmlConverter();

	/*
	 * Restrict Instantiation.
	 */
	private OmlConverter() {
	}

	public static final OmlConverter getDefault() {
		return INSTANCE;
	}
	
	@Override
	protected void doConvert(Element container,
			final ChainTransformationContext chainTransformationContext,
			final AbstractWebML2IFMLProjectConverterHandler converterHandler) {
		String containerQualifiedName= container.getQualifiedName();
		if (ChainTransformation.DEBUG) {
			Preconditions.checkArgument("ActionDefinition".equals(containerQualifiedName)
					|| "OperationGroup".equals(containerQualifiedName)
					|| "ServicePort".equals(containerQualifiedName)
					|| "Job".equals(containerQualifiedName));
		}
		for (Element opGroup : ChainTransformationHelper.getElements(container, ImmutableSet.of("OperationGroup"))) {
			convert(opGroup, chainTransformationContext, converterHandler);
			OperationGroupRemover.remove(opGroup, chainTransformationContext);
		}
		
		// Job and ServicePort containers stop here, once their nested groups are gone, with no
		// factorization.
		if ("Job".equals(containerQualifiedName) || "ServicePort".equals(containerQualifiedName)) {
			return;
		}
		
		final Iterable<Element> elements= ChainTransformationHelper.getElements(container, ImmutableSet.of(
				"Operation",
				"SetContextEvent",
				"Action"));
		
		DefinitionOptions options= new DefinitionOptions();
		
		final boolean isOperationGroup= "OperationGroup".equals(containerQualifiedName);
		if (isOperationGroup) {
			options.setTransaction("true".equals(container.attributeValue("transaction")));
			if ("true".equals(container.attributeValue("protected"))) {
				options.setProtected(true);
				options.setForcedId(EntranceInfo.ForcedIdInfo.get(container));
			} else {
				options.setProtected(false);
			}
		}
		
		// The last argument is true here, where IfmlConverter passes false for the same call.
		ActionsFactorizer.factorize(container, elements, isOperationGroup, options,
				chainTransformationContext, converterHandler, true);
		
		// Only the container's direct Events child is checked, not deeper ones.
		Element eventsNode= container.element("Events");
		if (eventsNode != null && eventsNode.elements().isEmpty()) {
			eventsNode.detach();
		}
		
		if (isOperationGroup) {
			// Null values remove these attributes, which OperationGroupRemover asserts are absent
			// when the enclosing call dissolves this group.
			container.addAttribute("transaction", null);
			container.addAttribute("protected", null);
		}
	}

}
