/*
 * Binds MFStaticComparator to the IRunningProfiles model type without overriding anything, so
 * every comparison step comes from the base class.
 */
package com.cyderex.ide.ui.compare.comparators;

import com.cyderex.commons.mf.ui.compare.IMFCompareManager;
import com.cyderex.commons.mf.ui.compare.comparators.MFStaticComparator;
import com.cyderex.ide.model.IRunningProfiles;

public final class RunningProfilesComparator extends MFStaticComparator {

    public RunningProfilesComparator(IMFCompareManager cmpMgr) {
        super(IRunningProfiles.class, cmpMgr);
    }

}
