/*
 * Clipboard handler for site-view elements. It lists the attributes carried across copy and paste:
 * the visibility policy plus the shared style property. It registers no child tag types of its
 * own. It widens the set of public types with the jump, landing and set-context event interfaces,
 * on top of whatever the parent class already contributes.
 */
package com.cyderex.ide.core.operations;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.MFCommonPropertyGroup;
import com.cyderex.commons.mf.modeldoc.ModelDocAttributeType;
import com.cyderex.commons.mf.operations.ClipboardAttributeDescriptor;
import com.cyderex.commons.mf.operations.IClipboardAttributeDescriptor;
import com.cyderex.commons.mf.operations.IMFClipboardHandler;
import com.cyderex.ide.model.IJumpEvent;
import com.cyderex.ide.model.ILandingEvent;
import com.cyderex.ide.model.ISetContextEvent;

import java.util.List;
import java.util.Map;
import java.util.Set;

public final class SiteViewClipboardHandler extends AbstractInteractionModelViewClipboardHandler {

	public SiteViewClipboardHandler(Map<Class<? extends IMFElement>, IMFClipboardHandler> handlersByType,
			Class<? extends IMFElement> relatedElementType) {
		super(handlersByType, relatedElementType);
	}

	@Override
	void fillAttributesToCopy(List<IClipboardAttributeDescriptor> attributesToCopy) {
		// The visibility policy is copied as a general attribute labelled "Visibility Policy". The
		// style property follows it in the list.
		attributesToCopy.add(new ClipboardAttributeDescriptor("linkVisibilityPolicy", "Visibility Policy",
				ModelDocAttributeType.GENERAL, MFCommonPropertyGroup.GENERAL));
		attributesToCopy.add(STYLE_PROPERTY);
	}

	@Override
	void fillRequiredChildNodeTypes(Set<Class<? extends IMFElement>> reqChildNodeTypes) {
		// Adds nothing beyond the parent's required child types; the override only forwards the
		// same set.
		super.fillRequiredChildNodeTypes(reqChildNodeTypes);
	}

	@Override
	void fillChildNodeTypesMap(Map<String, Class<? extends IMFElement>> childTypesByTagName) {
		// no child types to register here
	}

	@Override
	protected void fillCustomPublicTypes(Set<Class<? extends IMFElement>> customPublicTypes) {
		super.fillCustomPublicTypes(customPublicTypes);
		// The three event interfaces are added after the parent's entries. Because the target is a
		// set, any already registered by the parent are not duplicated.
		customPublicTypes.add(IJumpEvent.class);
		customPublicTypes.add(ILandingEvent.class);
		customPublicTypes.add(ISetContextEvent.class);
	}

}
