/*
 * Clipboard handler for the running profiles container. It copies no attributes of its own and
 * declares IRunningProfile as its only child node type.
 */
package com.cyderex.ide.core.operations;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.operations.IClipboardAttributeDescriptor;
import com.cyderex.commons.mf.operations.IMFClipboardHandler;
import com.cyderex.ide.model.IRunningProfile;

import java.util.List;
import java.util.Map;

/**
 * <code>RunningProfilesClipboardHandler</code>
 */
public final class RunningProfilesClipboardHandler extends UnmodifiableWithoutIdClipboardHandler
{
	/**
	 * Instantiates a new running profiles clipboard handler.
	 *
	 * @param handlersMap the handlers map
	 * @param publicType the public type
	 */
	public RunningProfilesClipboardHandler(Map<Class<? extends IMFElement>, IMFClipboardHandler> handlersMap, Class<? extends IMFElement> publicType)
	{
		super(handlersMap, publicType);
	}


	@Override
	void fillAttributesToCopy(List<IClipboardAttributeDescriptor> props)
	{

	}


	@Override
	void fillChildNodeTypesMap(Map<String, Class<? extends IMFElement>> required)
	{
		// The profile type is registered through the base helper into the map that the base class
		// supplies.
		addChildNodeType(required, IRunningProfile.class);
	}
}
