/*
 * Binds MFStaticComparator to the IVRules container type. All comparison behavior is inherited
 * unchanged.
 */
package com.cyderex.ide.ui.compare.comparators;

import com.cyderex.commons.mf.ui.compare.IMFCompareManager;
import com.cyderex.commons.mf.ui.compare.comparators.MFStaticComparator;
import com.cyderex.ide.model.IVRules;

public final class VRulesComparator extends MFStaticComparator {

    public VRulesComparator(IMFCompareManager cmpMgr) {
        super(IVRules.class, cmpMgr);
    }
}
