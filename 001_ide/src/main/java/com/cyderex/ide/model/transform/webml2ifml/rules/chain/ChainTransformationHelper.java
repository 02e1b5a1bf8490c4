/*
 * Classifies flow elements, and gathers elements by qualified name from a container and all its
 * nested Area elements. The two tests differ: Action counts only for isOmlElement, and a
 * SetContextEvent counts for isIfmlIntruderElement only when it holds a success flow.
 */
package com.cyderex.ide.model.transform.webml2ifml.rules.chain;

import com.google.common.collect.Lists;
import com.cyderex.commons.dom4j.Elements;
import com.cyderex.ide.model.transform.webml2ifml.pretransform.PreTransformer;

import java.util.Collection;
import java.util.List;

import org.dom4j.Element;

final class ChainTransformationHelper
{
	
	/**
	 * True for OperationGroup, SetContextEvent and Action elements and for any child of an
	 * Operations element. The element must have a parent.
	 */
	public static boolean isOmlElement(Element flowObject)
	{
		String qualifiedName = flowObject.getQualifiedName();
		if ("OperationGroup".equals(qualifiedName))
			return true;
		if ("SetContextEvent".equals(qualifiedName))
			return true;
		if ("Action".equals(qualifiedName))
			return true;
		if ("Operations".equals(flowObject.getParent().getQualifiedName()))
			return true;
		return false;
	}

	public static boolean isIfmlIntruderElement(Element flowComponent)
	{
		final String elementQualifiedName = flowComponent.getQualifiedName();
		if ("OperationGroup".equals(elementQualifiedName))
			return true;
		if ("Operations".equals(flowComponent.getParent().getQualifiedName()))
			return true;
		if ("SetContextEvent".equals(elementQualifiedName))
		{
			if (flowComponent.element(PreTransformer.FlowType.SUCCESS_FLOW.qualifiedName) != null)
				return true;
			return false;
		}
		return false;
	}

	private ChainTransformationHelper()
	{
	}

	/**
	 * Returns matches in this order: for each container, the names in the given order, then nested
	 * areas depth-first. A name listed twice adds its elements twice.
	 */
	public static Iterable<Element> getElements(final Element container, final Collection<String> qualifiedNames)
	{
		assert !(qualifiedNames == null || qualifiedNames.isEmpty());
		List<Element> elements = Lists.newArrayList();
		fillElements(container, elements, qualifiedNames);
		return elements;
	}

	private static void fillElements(Element container, List<Element> elements, final Collection<String> qualifiedNames)
	{
		Element operationsNode = container.element("Operations");
		Element eventsNode = container.element("Events");
		for (String qualifiedName : qualifiedNames)
		{
			// Operation takes every child of the Operations node, whatever its name.
			if ("Operation".equals(qualifiedName))
			{
				if (operationsNode != null)
					elements.addAll(Elements.elements(operationsNode));
			}
			else if ("JumpEvent".equals(qualifiedName) || "LandingEvent".equals(qualifiedName) || "SetContextEvent".equals(qualifiedName))
			{
				// Event names are searched only under the container's Events node, filtered by
				// that name.
				if (eventsNode != null)
					elements.addAll(Elements.elements(eventsNode, qualifiedName));
			}
			else
				elements.addAll(Elements.elements(container, qualifiedName));
		}
		for (Element area : Elements.elements(container, "Area"))
		{
			fillElements(area, elements, qualifiedNames);
		}
	}

}
