package com.cyderex.commons.mf.operations;

/**
 * Marks descriptors whose values may stay dangling after a paste and are fixed afterwards.
 */
public interface IClipboardDirtyAttributeDescriptor extends IClipboardAttributeDescriptor {
}
