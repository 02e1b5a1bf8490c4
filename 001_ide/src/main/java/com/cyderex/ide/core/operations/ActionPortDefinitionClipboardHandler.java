/*
 * Clipboard handler for action port definitions that copies every attribute its port-definition
 * parent lists and adds the notification message property.
 */
package com.cyderex.ide.core.operations;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.operations.IClipboardAttributeDescriptor;
import com.cyderex.commons.mf.operations.IMFClipboardHandler;

import java.util.List;
import java.util.Map;

public final class ActionPortDefinitionClipboardHandler extends AbstractPortDefinitionClipboardHandler {
	
	public ActionPortDefinitionClipboardHandler(Map<Class<? extends IMFElement>, IMFClipboardHandler> handlers, Class<? extends IMFElement> publicType) {
		super(handlers, publicType);
	}
	
	@Override
	void fillAttributesToCopy(List<IClipboardAttributeDescriptor> list) {
		// The parent's attributes go first, so the notification message comes after them in the
		// list.
		super.fillAttributesToCopy(list);
		list.add(NOTIFICATION_MESSAGE_PROPERTY);
	}
	
}
