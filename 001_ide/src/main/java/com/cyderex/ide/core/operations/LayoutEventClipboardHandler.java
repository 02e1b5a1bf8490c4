/*
 * Clipboard handler for layout events that copies the event type. When the source event sits under
 * a layout component with manual events enabled, it also carries that component's manual flag and
 * manual order to the paste target. The base class receives the EVENT part type, which supplies
 * the attribute names used here.
 */
package com.cyderex.ide.core.operations;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.commons.mf.operations.ClipboardAttributeDescriptor;
import com.cyderex.commons.mf.operations.IClipboardAttributeDescriptor;
import com.cyderex.commons.mf.operations.IMFClipboardHandler;
import com.cyderex.ide.core.LayoutComponentPartType;
import com.cyderex.ide.core.modeldoc.WebMLDocAttributeType;
import com.cyderex.ide.model.ILayoutComponent;
import com.cyderex.ide.model.WebMLPropertyGroup;

import java.util.List;
import java.util.Map;

public final class LayoutEventClipboardHandler
		extends AbstractLayoutComponentPartClipboardHandler
{

	public static final IClipboardAttributeDescriptor EVENT_TYPE_PROPERTY = new ClipboardAttributeDescriptor(
			"eventType", "Event Type", WebMLDocAttributeType.LAYOUT,
			WebMLPropertyGroup.LAYOUT);

	public LayoutEventClipboardHandler(
			Map<Class<? extends IMFElement>, IMFClipboardHandler> allHandlers,
			Class<? extends IMFElement> publicType )
	{
		super(allHandlers, publicType, LayoutComponentPartType.EVENT);
	}

	@Override
	protected void doFillAttributesToCopy(
			List<IClipboardAttributeDescriptor> attributesToCopy ) {
		attributesToCopy.add( EVENT_TYPE_PROPERTY );
	}
	
	@Override
	protected void doFillExtraClipboardAttributeChanges( List<IMFClipboardHandler.ExtraClipboardAttributeChange> extraClipboardAttributeChanges, IMFElement element) {
		// With no element there is no parent to inspect, so no extra changes are added.
		if (element == null) {
			return;
		}
		final IMFElement componentElem = element.getParentElement();
		if (componentElem instanceof ILayoutComponent) {
			// The flag is read as an XPath attribute by prefixing '@'. Only the exact string
			// "true" counts, so a missing or different value adds nothing.
			if ("true".equals( componentElem.valueOf( '@' + elementType.manualAttributeName ) ) ) {
				// carry the component's manual flag and order over to the paste target
				final String xpath = componentElem.getXPath();
				// The xpath is captured once from the source component, so both anonymous changes
				// locate the matching component relative to mainTargetElem at paste time.
				extraClipboardAttributeChanges.add(new IMFClipboardHandler.ExtraClipboardAttributeChange(componentElem, elementType.manualAttributeName, false, false) {
					public IMFElement selectOwnerRefElement( IMFRootElement targetRootElem,
							IMFElement mainTargetElem ) {
						return mainTargetElem.selectSingleElement( xpath );
					}
				});
				extraClipboardAttributeChanges.add(new IMFClipboardHandler.ExtraClipboardAttributeChange(componentElem, elementType.orderAttributeName, true, false) {
					public IMFElement selectOwnerRefElement( IMFRootElement targetRootElem,
							IMFElement mainTargetElem ) {
						return mainTargetElem.selectSingleElement( xpath );
					}
				});
			}
		}
		
	}


}
