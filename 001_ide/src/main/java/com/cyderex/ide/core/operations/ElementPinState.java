/*
 * Reads the pin state of a boundary element from its gr:pinned attribute and holds the clipboard
 * descriptors for the three graphical boundary attributes. The attribute value decides the state,
 * and any failure while reading it is logged and reported as UNKNOWN.
 */
package com.cyderex.ide.core.operations;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.cyderex.commons.eclipse.core.runtime.Logs;
import com.cyderex.commons.mf.modeldoc.ModelDocAttributeType;
import com.cyderex.commons.mf.operations.AbstractMFClipboardHandler;
import com.cyderex.commons.mf.operations.ClipboardAttributeDescriptor;
import com.cyderex.commons.mf.operations.ClipboardBooleanAttributeDescriptor;
import com.cyderex.commons.mf.operations.IClipboardAttributeDescriptor;
import com.cyderex.ide.core.WRCorePlugin;
import com.cyderex.ide.model.IBoundaryElement;

import java.util.List;

/**
 * The three states in which an element may be in the context to the pin/unpin operations 
 */
public enum ElementPinState {
	PINNED, UNPINNED, UNKNOWN;
	public static final ClipboardBooleanAttributeDescriptor PIN = new ClipboardBooleanAttributeDescriptor(
			"gr:pinned", "Pinned", ModelDocAttributeType.APPEARANCE, AbstractMFClipboardHandler.APPEARANCE_PROPERTY_TYPE);

	public static final ClipboardAttributeDescriptor SIDE = new ClipboardAttributeDescriptor("gr:side", "Side",
			ModelDocAttributeType.APPEARANCE, AbstractMFClipboardHandler.APPEARANCE_PROPERTY_TYPE);

	public static final ClipboardAttributeDescriptor POS = new ClipboardAttributeDescriptor("gr:pos", "Position",
			ModelDocAttributeType.APPEARANCE, AbstractMFClipboardHandler.APPEARANCE_PROPERTY_TYPE);

	/**
	 * Immutable list in the fixed order pin, side, position.
	 */
	public static final List<? extends IClipboardAttributeDescriptor> BOUNDARY_GRAPH_ATTRIBUTES = ImmutableList.of(
			PIN,
			SIDE,
			POS
			);

	public static final ElementPinState get(IBoundaryElement element) {
		try {
			Preconditions.checkNotNull(element);
			// Case-insensitive match, so "TRUE" pins the element; a missing or other value, for
			// example "yes", yields UNPINNED.
			if ("true".equalsIgnoreCase(element.valueOf("@" + PIN.getAttributeName()))) {
				return PINNED;
			}
			return UNPINNED;
		} catch (Throwable e) {
			Logs.logError(e, WRCorePlugin.getDefault().getBundle());
		}
		return UNKNOWN;
	}
}
