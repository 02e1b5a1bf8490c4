/*
 * Wraps outgoing navigation flows in new OnSelectEvent elements. This happens for the view
 * components under a content-units node, and also for the owning page when it is a top-level page.
 * Each navigation flow is moved into its own event inside the container's events node, and each
 * event-flow pair is registered with the shared report.
 */
package com.cyderex.ide.model.transform.webml2ifml.rules;

import com.google.common.base.Strings;
import com.google.common.collect.Lists;
import com.cyderex.commons.dom4j.Elements;
import com.cyderex.commons.dom4j.transform.TransformationContext;
import com.cyderex.ide.model.transform.IdManager;
import com.cyderex.ide.model.transform.webml2ifml.WebML2IFMLTransformerHelper;
import com.cyderex.ide.model.transform.webml2ifml.pretransform.PreTransformer;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.dom4j.Element;
import org.dom4j.Node;

final class AddOnSelectEventsForOutgoingNavigationFlowsTransformation extends AbstractNodeTransformation
{
	private final OnSelectEventsTransformationReport report;
	
	public AddOnSelectEventsForOutgoingNavigationFlowsTransformation(
			final IdManager idManager, final OnSelectEventsTransformationReport report) {
		super(idManager);
		this.report = report;
	}

	@Override
	public void doTransform(final Node target, final TransformationContext context) 
	{
		Element contentUnitsNode = (Element) target;
		Element page = contentUnitsNode.getParent();
		// The target's parent is treated as the page; its own flows are converted only when it is
		// top level, while view component flows are always converted.
		if (isTopLevelPage(page))
		{
			transformEventsContainer(page);
		}

        for (Element viewComponent : Elements.elements(contentUnitsNode))
		{
			transformEventsContainer(viewComponent);
		}
	}
	
	private void transformEventsContainer(final Element eventsContainer)
	{
		// The flow list is copied first, so detaching each flow inside the loop cannot disturb the
		// sequence being walked.
		for (Element outgoingNavigationFlow : Lists.newArrayList(Elements.elements(
				eventsContainer, PreTransformer.FlowType.NAVIGATION_FLOW.qualifiedName)))
	    {
			Element event = createOnSelectEvent(eventsContainer, outgoingNavigationFlow.attributeValue("name"));
			event.add(outgoingNavigationFlow.detach());
			report.register(event, outgoingNavigationFlow);
	    }
	}

	static Element createOnSelectEvent(@Nonnull Element eventsContainer, @Nullable String outgoingFlowName) {
		Element eventsNode = WebML2IFMLTransformerHelper.getOrCreateEventsNode(eventsContainer);
		Element onSelectEvent = eventsNode.addElement("OnSelectEvent");
		WebML2IFMLTransformerHelper.markAsNewElement(onSelectEvent);
		onSelectEvent.addAttribute("id", "prefix:oclke");
		// A null or empty flow name leaves the event without a name attribute.
		if (!Strings.isNullOrEmpty(outgoingFlowName))
		{
			onSelectEvent.addAttribute("name", outgoingFlowName);
		}
		return onSelectEvent;
	}

	private static boolean isTopLevelPage(@Nonnull final Element page) {
		String qualifiedName = page.getQualifiedName();
		// Only Page and MasterContainer elements directly under a SiteView, an Area or a
		// HybridModuleDefinition can qualify; in a hybrid module, the page whose id equals the
		// module's contentPage attribute is excluded.
		if (!"Page".equals(qualifiedName) && !"MasterContainer".equals(qualifiedName))
		{
			return false;
		}

		Element parent = page.getParent();
		String parentQualifiedName = parent.getQualifiedName();
		if ("SiteView".equals(parentQualifiedName) || "Area".equals(parentQualifiedName))
		{
			// pages directly inside a site view or an area are top level
			return true;
		}
		else if ("HybridModuleDefinition".equals(parentQualifiedName))
		{
			// a hybrid module page is top level unless it is the content page
			return !page.attributeValue("id").equals(parent.attributeValue("contentPage"));
		}

		return false;
	}
}
