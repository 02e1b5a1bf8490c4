/*
 * Binds MFStaticComparator to the IUserServices model type. Nothing is overridden, so comparison
 * is entirely inherited.
 */
package com.cyderex.ide.ui.compare.comparators;

import com.cyderex.commons.mf.ui.compare.IMFCompareManager;
import com.cyderex.commons.mf.ui.compare.comparators.MFStaticComparator;
import com.cyderex.ide.model.IUserServices;

public final class UserServicesComparator extends MFStaticComparator {

    public UserServicesComparator(IMFCompareManager cmpMgr) {
        super(IUserServices.class, cmpMgr);
    }

}
