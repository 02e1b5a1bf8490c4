/*
 * Captures a flow's settings at construction: its name, an optional ComponentComputation child,
 * and the values of fixed source-side and target-side attribute sets. These can later be copied
 * onto replacement flows. applySourceProperties and applyTargetProperties write the captured name
 * plus the attribute set that matches the receiving flow's type. Changes made to the original flow
 * after construction are not seen.
 */
package com.cyderex.ide.model.transform.webml2ifml.rules.chain;

import com.google.common.base.Strings;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Maps;
import com.cyderex.ide.model.transform.webml2ifml.pretransform.PreTransformer;

import java.util.Collection;
import java.util.Collections;
import java.util.Map;

import javax.annotation.Nullable;

import org.dom4j.Element;

final class FlowProperties
{

	FlowProperties(Element flow)
	{
		name = flow.attributeValue("name");
		Element unitComputationElement = flow.element("ComponentComputation");
		if (unitComputationElement != null)
		{
			componentComputationProperty = new ComponentComputationProperty(unitComputationElement.attributeValue("componentId"), unitComputationElement.attributeValue("mode"));
		}
		else
		{
			componentComputationProperty = null;
		}
		// A missing attribute is stored as null. dom4j's addAttribute treats a null value as
		// removal, so applying it clears that attribute on the receiving flow.
		Map<String, String> map = Maps.newHashMap();
		for (String attrName : PROPERTIES_ON_SRC_FOR_NAVIGATION)
		{
			map.put(attrName, flow.attributeValue(attrName));
		}
		for (String attrName : PROPERTIES_ON_TGX)
		{
			map.put(attrName, flow.attributeValue(attrName));
		}
		propertyValuesByAttributeName = Collections.unmodifiableMap(map);
	}

	@Nullable
	public ComponentComputationProperty getComponentComputationProperty()
	{
		return componentComputationProperty;
	}

	/**
	 * Data flows receive only validate. Every other flow, including an element of no known flow
	 * type, receives the navigation source set. The name is always copied.
	 */
	public Element applySourceProperties(Element flow)
	{
		flow.addAttribute("name", name);
		if (PreTransformer.FlowType.DATA_FLOW == PreTransformer.FlowType.getByQualifiedName(flow.getQualifiedName()))
			return applyProperties(flow, PROPERTIES_ON_SRC_FOR_DATA);
		else
			return applyProperties(flow, PROPERTIES_ON_SRC_FOR_NAVIGATION);
	}

	/**
	 * Data flows get only the name; other flows also get the target-side attribute set.
	 */
	public Element applyTargetProperties(Element flow)
	{
		flow.addAttribute("name", name);
		if (PreTransformer.FlowType.DATA_FLOW == PreTransformer.FlowType.getByQualifiedName(flow.getQualifiedName()))
			return flow;
		else
			return applyProperties(flow, PROPERTIES_ON_TGX);
	}

	private Element applyProperties(Element flow, Collection<String> attributeNames)
	{
		for (String attrName : attributeNames)
		{
			flow.addAttribute(attrName, propertyValuesByAttributeName.get(attrName));
		}
		return flow;
	}

	private final String name;

	private final ComponentComputationProperty componentComputationProperty;

	private final Map<String, String> propertyValuesByAttributeName;

	public final static class ComponentComputationProperty
	{
		/**
		 * Both values come straight from the ComponentComputation attributes and, with assertions
		 * enabled, must be non-empty.
		 */
		private ComponentComputationProperty(String componentId, String mode)
		{
			this.componentId = componentId;
			this.mode = mode;
			assert !Strings.isNullOrEmpty(componentId);
			assert !Strings.isNullOrEmpty(mode);
		}

		public String getComponentId()
		{
			return componentId;
		}

		public String getMode()
		{
			return mode;
		}

		private final String componentId;
		private final String mode;
	}

	/**
	 * These are instance fields, but they are initialized before the constructor body runs, so the
	 * constructor can read them. validate also appears in this set, which is how the data-flow set
	 * finds its value in the captured map.
	 */
	private final Collection<String> PROPERTIES_ON_SRC_FOR_NAVIGATION = ImmutableSet.of("validate", "newWindow", "ajaxEnabled", "ajaxOnFailureCallback",
			"ajaxOpenWaitingDialog", "ajaxWaitingDialogMessage", "ajaxWaitingDialogMinDuration", "ajaxWaitingDialogWidth", "ajaxWaitingDialogHeight", "ajaxWaitingDialogClassName");
	
	private final Collection<String> PROPERTIES_ON_SRC_FOR_DATA = ImmutableSet.of("validate");

	private final Collection<String> PROPERTIES_ON_TGX = ImmutableSet.of("preserveForm", "ajaxOpenWindow", "ajaxReplaceWindow", "ajaxWindowUseTitle", "ajaxWindowTitle",
			"ajaxWindowWidth", "ajaxWindowHeight", "ajaxWindowResizable", "ajaxWindowAutoResizing", "ajaxWindowClosable", "ajaxWindowMaximizable", "ajaxWindowMinimizable", "ajaxWindowDraggable",
			"ajaxWindowModal", "ajaxWindowClassName", "ajaxWindowShowEffect", "ajaxWindowHideEffect");
}
