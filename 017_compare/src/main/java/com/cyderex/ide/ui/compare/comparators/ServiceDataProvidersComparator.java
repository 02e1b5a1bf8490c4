/*
 * Binds MFStaticComparator to the IServiceDataProviders container type. Nothing is overridden, so
 * comparison of this container is entirely inherited.
 */
package com.cyderex.ide.ui.compare.comparators;

import com.cyderex.commons.mf.ui.compare.IMFCompareManager;
import com.cyderex.commons.mf.ui.compare.comparators.MFStaticComparator;
import com.cyderex.ide.model.IServiceDataProviders;

public final class ServiceDataProvidersComparator extends MFStaticComparator {

    public ServiceDataProvidersComparator(IMFCompareManager cmpFactory) {
        super(IServiceDataProviders.class, cmpFactory);
    }

}
