/*
 * Clipboard handler for rows, built on the unmodifiable-without-id base class. It copies no
 * attributes of its own and declares ICell as its only child node type.
 */
package com.cyderex.ide.core.operations;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.operations.IClipboardAttributeDescriptor;
import com.cyderex.commons.mf.operations.IMFClipboardHandler;
import com.cyderex.ide.model.ICell;

import java.util.List;
import java.util.Map;

/**
 * <code>RowClipboardHandler</code>
 */
public final class RowClipboardHandler extends UnmodifiableWithoutIdClipboardHandler
{

	/**
	 * Instantiates a new row clipboard handler.
	 *
	 * @param handlersMap the handlers map
	 * @param publicType the public type
	 */
	public RowClipboardHandler(Map<Class<? extends IMFElement>, IMFClipboardHandler> handlersMap, Class<? extends IMFElement> publicType)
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
		// ICell is added to the map that the base class passes in, keyed by the helper.
		addChildNodeType(required, ICell.class);
	}

}
