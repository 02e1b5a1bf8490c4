/*
 * Clipboard handler for triggers that copies their scheduling attributes and no child elements.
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

public final class TriggerClipboardHandler extends
		AbstractInteractionModelElementClipboardHandler {

	public TriggerClipboardHandler(
			Map<Class<? extends IMFElement>, IMFClipboardHandler> clipboardHandlers,
			Class<? extends IMFElement> publicType) {
		super(clipboardHandlers, publicType);
	}

	/**
	 * Left empty, so no child element types are mapped for copying.
	 */
	@Override
	void fillChildNodeTypesMap(Map<String, Class<? extends IMFElement>> map) {
	}

	/**
	 * Adds ten descriptors: the schedule policy, the synchronous flag as a boolean, the date and
	 * time fields, and the cron expression. It does not call the superclass version, so no
	 * inherited attributes are added here.
	 */
	@Override
	void fillAttributesToCopy(List<IClipboardAttributeDescriptor> list) {
		list.add(new ClipboardAttributeDescriptor("schedulePolicy",
				"Schedule Policy",
				ModelDocAttributeType.GENERAL,
				MFCommonPropertyGroup.GENERAL));
		list.add(new ClipboardBooleanAttributeDescriptor(
				"syncExec",
				"Synchronous Execution",
				ModelDocAttributeType.GENERAL,
				MFCommonPropertyGroup.GENERAL));
		list.add(new ClipboardAttributeDescriptor(
				"hours",
				"Hours",
				ModelDocAttributeType.GENERAL,
				MFCommonPropertyGroup.GENERAL));
		list.add(new ClipboardAttributeDescriptor(
				"minutes",
				"Minutes",
				ModelDocAttributeType.GENERAL,
				MFCommonPropertyGroup.GENERAL));
		list.add(new ClipboardAttributeDescriptor(
				"seconds",
				"Seconds",
				ModelDocAttributeType.GENERAL,
				MFCommonPropertyGroup.GENERAL));
		list.add(new ClipboardAttributeDescriptor(
				"dayOfWeek",
				"Day of Week",
				ModelDocAttributeType.GENERAL,
				MFCommonPropertyGroup.GENERAL));
		list.add(new ClipboardAttributeDescriptor(
				"day",
				"Day",
				ModelDocAttributeType.GENERAL,
				MFCommonPropertyGroup.GENERAL));
		list.add(new ClipboardAttributeDescriptor(
				"month",
				"Month",
				ModelDocAttributeType.GENERAL,
				MFCommonPropertyGroup.GENERAL));
		list.add(new ClipboardAttributeDescriptor(
				"year",
				"Year",
				ModelDocAttributeType.GENERAL,
				MFCommonPropertyGroup.GENERAL));
		list.add(new ClipboardAttributeDescriptor(
				"cronExpression",
				"Cron Expression",
				ModelDocAttributeType.GENERAL,
				MFCommonPropertyGroup.GENERAL));
	}
}
