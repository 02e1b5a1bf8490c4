/*
 * Clipboard handler for layout fields that adds nothing of its own; it only passes the FIELD part
 * type to the shared part base class.
 */
package com.cyderex.ide.core.operations;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.operations.IMFClipboardHandler;
import com.cyderex.ide.core.LayoutComponentPartType;

import java.util.Map;

public final class LayoutFieldClipboardHandler
		extends AbstractLayoutComponentPartClipboardHandler
{
	public LayoutFieldClipboardHandler(
			Map<Class<? extends IMFElement>, IMFClipboardHandler> allHandlers,
			Class<? extends IMFElement> publicType )
	{
		super(allHandlers, publicType, LayoutComponentPartType.FIELD);
	}

	
	
}
