/*
 * Layout entry that binds a boundary event, referenced by the "event" attribute, to the view
 * element that displays it. That view element is found through "componentId", then "panelId", then
 * the enclosing element. The result is kept only if it is an IViewElement. An entry that names
 * neither an interaction element nor an event counts as roaming.
 */
package com.cyderex.ide.internal.model;

import com.google.common.base.Strings;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.operations.IMFPostUpdateStrategy;
import com.cyderex.commons.mf.operations.IMFUpdateStrategy;
import com.cyderex.ide.core.operations.LayoutComponentPartUpdateStrategy;
import com.cyderex.ide.core.operations.LayoutEventPostUpdateStrategy;
import com.cyderex.ide.model.IBoundaryEvent;
import com.cyderex.ide.model.ILayoutEvent;
import com.cyderex.ide.model.IViewElement;

import org.dom4j.Element;
import org.dom4j.QName;

/** Associazione layout fra un roaming o un component e un boundaryEvent */

public final class LayoutEvent extends WebMLElement implements ILayoutEvent{

	public static final QName QNAME = getQName("layout:Event");
	private static final Class<ILayoutEvent> PUBLIC_TYPE = ILayoutEvent.class;
	private static final IMFUpdateStrategy<?> UPDATE_STRATEGY = new LayoutComponentPartUpdateStrategy();
	private static final IMFPostUpdateStrategy<?> POST_UPDATE_STRATEGY = new LayoutEventPostUpdateStrategy();

	public LayoutEvent(final Element elem, final String modelId) {
		super(elem, modelId);
	}

	public final IMFUpdateStrategy<?> getUpdateStrategy() {
		return UPDATE_STRATEGY;
	}

	public final IMFPostUpdateStrategy<?> getPostUpdateStrategy() {
		return POST_UPDATE_STRATEGY;
	}

	public final Class<ILayoutEvent> getPublicType() {
		return PUBLIC_TYPE;
	}

	public final IBoundaryEvent getReferenceEvent() {
		// The id comes from "@event" and the found element is cast to IBoundaryEvent.
		return (IBoundaryEvent) getElementById(getReferenceValue());
	}

	public final String getReferenceValue() {
		return valueOf(new StringBuilder(String.valueOf('@')).append(getReferenceAttributeName()).toString());
	}

	public final String getReferenceAttributeName() {
		return "event";
	}

	public final String getEventType() {
		return valueOf("@eventType");
	}

	public final IViewElement getInteractionElement() {
		String id = getInteractionElementId();
		IMFElement p;
		if (!Strings.isNullOrEmpty(id)) {
			// Both the looked-up element and the parent pass through the same IViewElement check
			// below, so an id that names another kind of element yields null rather than a cast
			// failure.
			p = getElementById(id);
		} else {
			p = getParentElement();
		}
		if (p instanceof IViewElement) {
			return (IViewElement) p;
		} else {
			return null;
		}
	}

	public final String getInteractionElementId() {
		// componentId takes precedence, and panelId is read only when componentId is null or
		// empty. Example: with componentId="" and panelId="p1" the result is "p1".
		String idRef = valueOf("@componentId");
		if (!Strings.isNullOrEmpty(idRef)) {
			return idRef;
		} else {
			return valueOf("@panelId");
		}
	}

	public final boolean isRoaming() {
		// Both the interaction id (componentId or panelId) and "@event" must be null or empty; the
		// parent is not considered. Example: a nested entry with no such attributes is roaming
		// even though getInteractionElement would return its parent.
		return Strings.isNullOrEmpty(getInteractionElementId()) && Strings.isNullOrEmpty(getReferenceValue());
	}
}
