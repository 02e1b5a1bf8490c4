/*
 * Declares a clipboard attribute descriptor that can also build an IPropertyDescriptor for the
 * compare view, given a paste flag and a compare manager.
 */
package com.cyderex.ide.ui.compare.properties;

import com.cyderex.commons.mf.operations.ICustomClipboardAttributeDescriptor;
import com.cyderex.commons.mf.ui.compare.IMFCompareManager;
import com.cyderex.commons.mf.ui.compare.properties.IPropertyDescriptor;

public interface IExternalCustomClipboardAttributeDescriptor extends ICustomClipboardAttributeDescriptor {

	IPropertyDescriptor createCustomAttributeDescriptor(boolean paste, IMFCompareManager compareManager);

}
