/*
 * Extends the container clipboard handler for service port nodes with two SOAP attributes, a
 * required operations child and three event public types. Each fill method calls its parent first
 * and then appends its own entries, so the inherited entries stay and the port's entries come
 * after them.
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

/**
 * <p>This class implements an element's handler for service port nodes.
 */
public final class ServicePortClipboardHandler extends AbstractContainerClipboardHandler {

	/*--[ Constructors ]-------------------------------------------*/

	public ServicePortClipboardHandler(
			Map<Class<? extends IMFElement>, IMFClipboardHandler> handlers,
			Class<? extends IMFElement> publicType) {
		super(handlers, publicType);
	}

	@Override
	void fillAttributesToCopy(List<IClipboardAttributeDescriptor> l) {
		// Inherited attributes come first. The two SOAP descriptors are created anew on every call
		// instead of being shared constants.
		super.fillAttributesToCopy(l);
		l.add(new ClipboardAttributeDescriptor("soapVersion", "SOAP Version", ModelDocAttributeType.GENERAL, MFCommonPropertyGroup.GENERAL));
		l.add(new ClipboardAttributeDescriptor("soapBindingStyle", "SOAP Binding Style", ModelDocAttributeType.GENERAL, MFCommonPropertyGroup.GENERAL));
	}

	@Override
	void fillRequiredChildNodeTypes(Set<Class<? extends IMFElement>> set) {
		super.fillRequiredChildNodeTypes(set);
		// An operations child is required in addition to the parent's required types.
		set.add( IOperations.class );
	}

	@Override
	protected void fillCustomPublicTypes(
			Set<Class<? extends IMFElement>> customPublicTypes) {
		super.fillCustomPublicTypes(customPublicTypes);
		// Jump, landing and set-context events are added on top of the parent's public types.
		customPublicTypes.add( IJumpEvent.class );
		customPublicTypes.add( ILandingEvent.class );
		customPublicTypes.add( ISetContextEvent.class );
	}

}
