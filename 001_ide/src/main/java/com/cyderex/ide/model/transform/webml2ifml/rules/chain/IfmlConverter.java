/*
 * Turns the operations inside a HybridModuleDefinition, OperationGroup or SiteView into actions.
 * Each nested OperationGroup is first passed to convert. Its jump and landing events are then
 * lifted into the Events node of the group's parent, and OperationGroupRemover dissolves the
 * group. Interactions are then extracted from each Operation. The operations, events, actions,
 * pages and modules go to ActionsFactorizer, with options taken from an OperationGroup container's
 * transaction and protected attributes. Empty Events nodes are dropped afterwards.
 */
package com.cyderex.ide.model.transform.webml2ifml.rules.chain;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableSet;
import com.cyderex.commons.dom4j.Elements;
import com.cyderex.ide.model.transform.webml2ifml.AbstractWebML2IFMLProjectConverterHandler;
import com.cyderex.ide.model.transform.webml2ifml.WebML2IFMLTransformerHelper;
import com.cyderex.ide.model.transform.webml2ifml.rules.EntranceInfo;

import org.dom4j.Element;

/*
 * Transforms each OperationGroup and each Operation of a
 * HybridModuleDefinition/OperationGroup/SiteView into actions.
 */
@SuppressWarnings("unchecked")
final class IfmlConverter extends AbstractConverter {

	/**
	 * The class declares no instance fields, so one shared instance serves every call.
	 */
	private static final IfmlConverter INSTANCE= new IfmlConverter();

	/*
	 * Restrict Instantiation.
	 */
	private IfmlConverter() {
	}

	public static final IfmlConverter getDefault() {
		return INSTANCE;
	}
	
	@Override
	protected void doConvert(Element container,
			final ChainTransformationContext chainTransformationContext,
			final AbstractWebML2IFMLProjectConverterHandler converterHandler) {
		String containerQualifiedName= container.getQualifiedName();
		// The container kind is validated only when debugging is switched on; otherwise any
		// element is accepted.
		if (ChainTransformation.DEBUG) {
			Preconditions.checkArgument("HybridModuleDefinition".equals(containerQualifiedName)
					|| "OperationGroup".equals(containerQualifiedName)
					|| "SiteView".equals(containerQualifiedName));
		}
		for (Element opGroup : ChainTransformationHelper.getElements(container, ImmutableSet.of("OperationGroup"))) {
			// Convert the operation group content first
			convert(opGroup, chainTransformationContext, converterHandler);
			
			// The events must leave the group before OperationGroupRemover runs, because it
			// detaches the group's Events node and would discard them with it.
			Element eventsNode= opGroup.element("Events");
			if (eventsNode != null) {
				Element newEventsNode= WebML2IFMLTransformerHelper.getOrCreateEventsNode(opGroup.getParent());
				for (Element event : Elements.elements(eventsNode)) {
					assert "JumpEvent".equals(event.getQualifiedName())
							|| "LandingEvent".equals(event.getQualifiedName());
					newEventsNode.add(event.detach());
				}
			}
			
			OperationGroupRemover.remove(opGroup, chainTransformationContext);
		}
		for (Element operation : ChainTransformationHelper.getElements(container, ImmutableSet.of("Operation"))) {
			OperationInteractionExtractor.extract(operation, chainTransformationContext);
		}
		final Iterable<Element> elements= ChainTransformationHelper.getElements(container, ImmutableSet.of(
				"Operation",
				"JumpEvent",
				"LandingEvent",
				"SetContextEvent",
				"Action",
				"Page",
				"Module"));
		
		DefinitionOptions options= new DefinitionOptions();
		
		// Only an OperationGroup container gets transaction and protection options; for the other
		// kinds the options stay as constructed.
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
		
		ActionsFactorizer.factorize(container, elements, isOperationGroup, options,
				chainTransformationContext, converterHandler, false);
		
		// Any Events node left with no children is removed, such as one whose events were all
		// lifted out above.
		for (Element eventsNode : ChainTransformationHelper.getElements(container, ImmutableSet.of("Events"))) {
			if (eventsNode.elements().isEmpty()) {
				eventsNode.detach();
			}
		}
		
		// In dom4j a null value removes the attribute, which keeps OperationGroupRemover's
		// assertions true when the enclosing call later dissolves this group.
		if (isOperationGroup) {
			container.addAttribute("transaction", null);
			container.addAttribute("protected", null);
		}
	}

}
