/*
 * Turns XML elements nested directly under an element whose data is an IEvents into PluginEvent
 * model elements; accept checks the parent's data, and build constructs the element for the given
 * model id.
 */
package com.cyderex.ide.core.customconstructors;

import com.cyderex.commons.mf.IMFCustomConstructor;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.ide.core.operations.AbstractEventClipboardHandler;
import com.cyderex.ide.internal.model.PluginEvent;
import com.cyderex.ide.model.IEvents;

import org.dom4j.Element;

public class PluginEventConstructor implements IMFCustomConstructor {

	@Override
	public boolean accept(Element xml) {
		Element parent = xml.getParent();
		if (parent == null)
			return false;

		Object parentData = parent.getData();
		return parentData instanceof IEvents;
	}

	@Override
	public IMFElement build(Element xml, String modelId) {
		String tag = xml.getQualifiedName();
		// Tags listed as public built-in event types are refused with a runtime exception rather
		// than built as plugin events.
		if (AbstractEventClipboardHandler.ALL_EVENT_PUBLIC_BUILTIN_TYPES_BY_TAG.containsKey(tag)) {
			throw new RuntimeException(new StringBuilder().append("Unexpected built-in event ").append(tag).toString());
		}
		return new PluginEvent(xml, modelId);
	}
}
