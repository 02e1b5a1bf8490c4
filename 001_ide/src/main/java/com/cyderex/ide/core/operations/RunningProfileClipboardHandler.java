package com.cyderex.ide.core.operations;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.operations.IClipboardAttributeDescriptor;
import com.cyderex.commons.mf.operations.IMFClipboardHandler;

import java.util.List;
import java.util.Map;

/**
 * <code>RunningProfileClipboardHandler</code>
 */
public final class RunningProfileClipboardHandler extends AbstractWebMLElementClipboardHandler
{
	/**
	 * Instantiates a new running profile clipboard handler.
	 *
	 * @param handlersMap the handlers map
	 * @param publicType the public type
	 */
	public RunningProfileClipboardHandler(Map<Class<? extends IMFElement>, IMFClipboardHandler> handlersMap, Class<? extends IMFElement> publicType)
	{
		super(handlersMap, publicType);
	}

	/**
	 * No child node types and no attributes are registered, so a running profile contributes
	 * nothing of its own beyond base class handling.
	 */
	@Override
	void fillChildNodeTypesMap(Map<String, Class<? extends IMFElement>> required)
	{
	}

	@Override
	void fillAttributesToCopy(List<IClipboardAttributeDescriptor> props)
	{

	}
}
