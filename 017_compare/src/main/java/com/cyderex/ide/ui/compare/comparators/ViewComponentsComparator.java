/*
 * Binds MFStaticComparator to the IViewComponents container type. Nothing is overridden, so
 * comparison is entirely inherited.
 */
package com.cyderex.ide.ui.compare.comparators;

import com.cyderex.commons.mf.ui.compare.IMFCompareManager;
import com.cyderex.commons.mf.ui.compare.comparators.MFStaticComparator;
import com.cyderex.ide.model.IViewComponents;

public final class ViewComponentsComparator extends MFStaticComparator {
    public ViewComponentsComparator(IMFCompareManager cmpFactory) {
        super(IViewComponents.class, cmpFactory);
    }
}
