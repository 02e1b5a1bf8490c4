/*
 * Compares service class elements through AbstractDynamicComparator, supplying the single key
 * "class" whenever an element is set.
 */
package com.cyderex.ide.ui.compare.comparators;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.ui.compare.IMFCompareManager;
import com.cyderex.commons.mf.ui.compare.comparators.AbstractDynamicComparator;

import org.eclipse.core.resources.IProject;

public final class ServiceClassComparator extends AbstractDynamicComparator {

    public ServiceClassComparator(IMFCompareManager cmpMgr) {
        super(cmpMgr);
    }

    @Override
    public void setElement(IMFElement elem, IProject project) {
        // Builds a new one-entry array on each call and passes it to the three-argument overload.
        super.setElement(elem, project, new String[] {"class"});
    }
}
