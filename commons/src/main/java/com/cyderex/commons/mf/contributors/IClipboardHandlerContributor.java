package com.cyderex.commons.mf.contributors;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.operations.IClipboardAttributeDescriptor;

import java.util.List;

/**
 * Contributes attributes that clipboard handlers copy beyond their own (for elements of
 * contributed types).
 */
public interface IClipboardHandlerContributor {

	List<IClipboardAttributeDescriptor> getExternalPropertyDescriptors(IMFElement element);
}
