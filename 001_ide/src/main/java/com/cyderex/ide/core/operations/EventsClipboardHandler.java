package com.cyderex.ide.core.operations;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.operations.IMFClipboardHandler;
import com.cyderex.ide.model.IPluginEvent;

import java.util.Map;

import org.dom4j.Element;

/**
 * Copy/Paste handler for all the elements of an Events collection.
 * The handler provides the public type of each Event, falling back to the plugin event type
 * for the Events that are not built-in.
 */
public final class EventsClipboardHandler extends AbstractBagClipboardHandler {

	public EventsClipboardHandler(Map<Class<? extends IMFElement>,IMFClipboardHandler> allItHandlers, Class<? extends IMFElement> myPublicType) {
		super(allItHandlers, myPublicType);
	}

	/**
	 * Only built-in Event tags are registered, so every other tag reaches the fallback in
	 * getPublicType.
	 */
	@Override
	void fillChildNodeTypesMap(
			Map<String, Class<? extends IMFElement>> childNodeTypesMap) {
		// Only the Events allowed
		childNodeTypesMap.putAll(AbstractEventClipboardHandler.ALL_EVENT_PUBLIC_BUILTIN_TYPES_BY_TAG);
	}

	@Override
	protected final Class<? extends IMFElement> getPublicType(Element child) {
        String childName = child.getQualifiedName();
        Class<? extends IMFElement> publicType = getChildNodeTypesMap().get(childName);
        // An unregistered tag is treated as a plugin event, so this method never returns null.
        if (publicType == null) {
			return IPluginEvent.class;
        }
        return publicType;
	}
}
