/*
 * Compares layout units as dynamic elements: setElement forwards the element and project to the
 * parent together with a fixed name array of "unitId" and the "$POSITION$" marker.
 */
package com.cyderex.ide.ui.compare.comparators;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.ui.compare.IMFCompareManager;
import com.cyderex.commons.mf.ui.compare.comparators.AbstractDynamicComparator;

import org.eclipse.core.resources.IProject;

public final class LayoutUnitComparator extends AbstractDynamicComparator {

	public LayoutUnitComparator(IMFCompareManager compareManager) {
		super(compareManager);
	}
	
	public void setElement(IMFElement elem, IProject project) {
		super.setElement(elem, project, new String[]{"unitId", "$POSITION$"}); //$NON-NLS-1$ //$NON-NLS-2$
	}

}
