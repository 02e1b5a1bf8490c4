/*
 * Binds MFStaticComparator to the IRoles model type. No behavior is overridden, so all comparison
 * logic is inherited.
 */
package com.cyderex.ide.ui.compare.comparators;

import com.cyderex.commons.mf.ui.compare.IMFCompareManager;
import com.cyderex.commons.mf.ui.compare.comparators.MFStaticComparator;
import com.cyderex.ide.model.IRoles;

public final class RolesComparator extends MFStaticComparator {

    public RolesComparator(IMFCompareManager cmpMgr) {
        super(IRoles.class, cmpMgr);
    }

}
