/*
 * Comparator for IWebProject with nothing of its own: it passes IWebProject.class and the compare
 * manager to MFStaticComparator, which supplies all behaviour.
 */
package com.cyderex.ide.ui.compare.comparators;

import com.cyderex.commons.mf.ui.compare.IMFCompareManager;
import com.cyderex.commons.mf.ui.compare.comparators.MFStaticComparator;
import com.cyderex.ide.model.IWebProject;

public final class WebProjectComparator extends MFStaticComparator {
    
    public WebProjectComparator(IMFCompareManager compareManager) {
        super(IWebProject.class, compareManager);
    }
    
}
