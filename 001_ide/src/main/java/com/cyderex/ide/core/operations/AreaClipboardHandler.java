/*
 * Clipboard handler for areas, built on the container handler. Each fill hook runs the parent's
 * version first and then adds area-specific entries, and links are never shown in diagrams.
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
import com.cyderex.ide.model.IOperations;
import com.cyderex.ide.model.ISetContextEvent;

import java.util.List;
import java.util.Map;
import java.util.Set;

public final class AreaClipboardHandler extends AbstractContainerClipboardHandler {
	
	public AreaClipboardHandler(Map<Class<? extends IMFElement>, IMFClipboardHandler> handlers, Class<? extends IMFElement> publicType) {
		super(handlers, publicType);
	}
	
	@Override
	void fillAttributesToCopy(List<IClipboardAttributeDescriptor> list) {
		super.fillAttributesToCopy(list);
		// Copies the link visibility policy, labelled "Visibility Policy" in the general group,
		// along with the style property.
		list.add(new ClipboardAttributeDescriptor("linkVisibilityPolicy", "Visibility Policy", ModelDocAttributeType.GENERAL, MFCommonPropertyGroup.GENERAL));
		list.add(STYLE_PROPERTY);
	}
	
	@Override
	void fillRequiredChildNodeTypes(Set<Class<? extends IMFElement>> set) {
		super.fillRequiredChildNodeTypes(set);
		// Operations children become required in addition to the parent's required types.
		set.add(IOperations.class);
	}
	
	@Override
	protected void fillCustomPublicTypes(Set<Class<? extends IMFElement>> types) {
		super.fillCustomPublicTypes(types);
		// Jump, landing and set-context events are added to the custom public types the parent
		// lists.
		types.add(IJumpEvent.class);
		types.add(ILandingEvent.class);
		types.add(ISetContextEvent.class);
	}
	
	@Override
	public boolean showLinksInDiagram(IMFElement element) {
		return false;
	}
	
}
