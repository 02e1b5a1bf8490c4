package com.cyderex.ide.core.operations;

import com.cyderex.commons.mf.operations.IClipboardAttributeDescriptor;

/**
 * Marker interface for clipboard attribute descriptors.
 */
public interface IClipboardLayoutDirtyIdRefsAttributeDescriptor extends
		IClipboardAttributeDescriptor {
}
