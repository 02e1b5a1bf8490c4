/*
 * Clipboard handler for pattern configuration elements. It registers no child node types and
 * refuses every cut. When the base asks, it supplies a fixed list of eight attribute descriptors
 * covering the pattern type, device default, explicit number pattern, decimal and integer digit
 * limits, thousand separator and pattern text.
 */
package com.cyderex.ide.core.operations;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.MFCommonPropertyGroup;
import com.cyderex.commons.mf.modeldoc.ModelDocAttributeType;
import com.cyderex.commons.mf.operations.ClipboardAttributeDescriptor;
import com.cyderex.commons.mf.operations.ClipboardBooleanAttributeDescriptor;
import com.cyderex.commons.mf.operations.IClipboardAttributeDescriptor;
import com.cyderex.commons.mf.operations.IMFClipboardHandler;

import java.util.List;
import java.util.Map;
import java.util.Set;

public final class PatternConfigurationClipboardHandler extends AbstractWebMLElementClipboardHandler
{
	public PatternConfigurationClipboardHandler(
			Map<Class<? extends IMFElement>, IMFClipboardHandler> handlersMap,
			Class<? extends IMFElement> publicType)
	{
		super(handlersMap, publicType);
	}

	@Override
	void fillChildNodeTypesMap(Map<String, Class<? extends IMFElement>> childNodeTypesMap)
	{
		// do nothing
	}
	
	/**
	 * Returns false for every element and cut set. ParameterFlowClipboardHandler, by contrast,
	 * decides from whether the flow's target is also being cut.
	 */
	@Override
	public boolean canCut(IMFElement elem, Set<IMFElement> cutRoots) 
	{
		// pattern configurations can not be cut
		return false;
	}

	@Override
	void fillAttributesToCopy(List<IClipboardAttributeDescriptor> attributes)
	{
		// New descriptor instances are built on each call, unlike the shared constants in
		// ParameterDeclarationClipboardHandler. Three are boolean descriptors (deviceDefault,
		// useNumberPattern, useThousandSeparator) and five are plain ones. The base receives them
		// in this order.
		attributes.add(new ClipboardAttributeDescriptor("type", "Type", ModelDocAttributeType.GENERAL, MFCommonPropertyGroup.GENERAL));
		attributes.add(new ClipboardBooleanAttributeDescriptor("deviceDefault", "Device Default", ModelDocAttributeType.GENERAL, MFCommonPropertyGroup.GENERAL));
		attributes.add(new ClipboardBooleanAttributeDescriptor("useNumberPattern", "Use Explicit Number Pattern", ModelDocAttributeType.GENERAL, MFCommonPropertyGroup.GENERAL));
		attributes.add(new ClipboardAttributeDescriptor("maxDecimal", "Max Decimal Precision", ModelDocAttributeType.GENERAL, MFCommonPropertyGroup.GENERAL));
		attributes.add(new ClipboardAttributeDescriptor("minDecimal", "Min Decimal Precision", ModelDocAttributeType.GENERAL, MFCommonPropertyGroup.GENERAL));
		attributes.add(new ClipboardAttributeDescriptor("minInteger", "Min Integer Digits", ModelDocAttributeType.GENERAL, MFCommonPropertyGroup.GENERAL));
		attributes.add(new ClipboardBooleanAttributeDescriptor("useThousandSeparator", "Use Thousand Separator", ModelDocAttributeType.GENERAL, MFCommonPropertyGroup.GENERAL));
		attributes.add(new ClipboardAttributeDescriptor("pattern", "Pattern", ModelDocAttributeType.GENERAL, MFCommonPropertyGroup.GENERAL));
	}
}
