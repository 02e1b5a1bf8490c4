/*
 * Compares ITextValue elements with MFStaticComparator and adds a text descriptor on top of the
 * inherited property descriptors.
 */
package com.cyderex.ide.ui.compare.comparators;

import com.cyderex.commons.mf.ui.compare.IMFCompareManager;
import com.cyderex.commons.mf.ui.compare.comparators.MFStaticComparator;
import com.cyderex.commons.mf.ui.compare.properties.IPropertyDescriptor;
import com.cyderex.ide.model.ITextValue;

import java.util.List;

public final class TextValueComparator extends MFStaticComparator {

    public TextValueComparator(IMFCompareManager compare) {
        super(ITextValue.class, compare);
    }

    @Override
    public boolean hasPropertyDescriptors() {
        return true;
    }

    @Override
    public List<IPropertyDescriptor> getPropertyDescriptors() {
        List<IPropertyDescriptor> propList = super.getPropertyDescriptors();
        // Appends to the list returned by the superclass, so that list must be mutable.
        propList.add(getCompareManager().getPropertyDescriptorFactory().createTextDescriptor(".", "Text:", true));
        return propList;
    }
}
