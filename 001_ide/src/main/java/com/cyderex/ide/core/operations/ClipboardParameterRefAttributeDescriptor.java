/*
 * Attribute descriptor for parameter reference attributes, marked as dirty-tracked. It answers yes
 * to the extra-search query.
 */
package com.cyderex.ide.core.operations;

import com.cyderex.commons.mf.IPropertyGroup;
import com.cyderex.commons.mf.modeldoc.ModelDocAttributeType;
import com.cyderex.commons.mf.operations.ClipboardAttributeDescriptor;
import com.cyderex.commons.mf.operations.IClipboardDirtyAttributeDescriptor;

public final class ClipboardParameterRefAttributeDescriptor extends ClipboardAttributeDescriptor implements IClipboardDirtyAttributeDescriptor {

    public ClipboardParameterRefAttributeDescriptor(String attributeName, String label, ModelDocAttributeType docAttributeType, IPropertyGroup propertyGroup) {
        super(attributeName, label, docAttributeType, propertyGroup);
    }
    
    /**
     * True for every instance.
     */
    public boolean canUsedByExtraSearch() {
        return true;
    }


}
