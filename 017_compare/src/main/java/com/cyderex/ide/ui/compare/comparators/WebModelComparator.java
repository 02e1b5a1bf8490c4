/*
 * Comparator for IWebModel with nothing of its own: it passes IWebModel.class and the compare
 * manager to MFStaticComparator, which supplies all behaviour.
 */
package com.cyderex.ide.ui.compare.comparators;

import com.cyderex.commons.mf.ui.compare.IMFCompareManager;
import com.cyderex.commons.mf.ui.compare.comparators.MFStaticComparator;
import com.cyderex.ide.model.IWebModel;

public final class WebModelComparator extends MFStaticComparator {

    public WebModelComparator(IMFCompareManager compareManager) {
        super(IWebModel.class, compareManager);
    }

}
