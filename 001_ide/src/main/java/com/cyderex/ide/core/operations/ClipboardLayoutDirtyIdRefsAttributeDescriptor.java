/*
 * Attribute descriptor for id-reference attributes that the layout-dirty marker interface flags.
 */
package com.cyderex.ide.core.operations;

import com.cyderex.commons.mf.IPropertyGroup;
import com.cyderex.commons.mf.modeldoc.ModelDocAttributeType;
import com.cyderex.commons.mf.operations.ClipboardIdRefsAttributeDescriptor;

public final class ClipboardLayoutDirtyIdRefsAttributeDescriptor extends ClipboardIdRefsAttributeDescriptor implements IClipboardLayoutDirtyIdRefsAttributeDescriptor {

    public ClipboardLayoutDirtyIdRefsAttributeDescriptor(String attributeName, String label, ModelDocAttributeType docAttributeType, IPropertyGroup propertyGroup) {
        // The third argument passed to the parent is fixed at true for every instance.
        super(attributeName, label, true, docAttributeType, propertyGroup);
    }
}
