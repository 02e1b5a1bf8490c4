/*
 * Compares unit configurations as dynamic elements: setElement forwards the element and project to
 * the parent along with a one-entry name array holding "unitType".
 */
package com.cyderex.ide.ui.compare.comparators;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.ui.compare.IMFCompareManager;
import com.cyderex.commons.mf.ui.compare.comparators.AbstractDynamicComparator;

import org.eclipse.core.resources.IProject;

public final class UnitConfigurationComparator extends AbstractDynamicComparator {
	
	public UnitConfigurationComparator(IMFCompareManager compareManager) {
		super(compareManager);
	}
	
	public void setElement(IMFElement elem, IProject project) {
		super.setElement(elem, project, new String[]{"unitType"}); //$NON-NLS-1$
	}
	
}
