/*
 * Configures the parent conditional-element layout comparator for link layouts: setElement
 * forwards the element and project along with a fixed two-name array, "linkLayout" and the
 * "$POSITION$" marker.
 */
package com.cyderex.ide.ui.compare.comparators;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.ui.compare.IMFCompareManager;

import org.eclipse.core.resources.IProject;

public final class ConditionalLinkLayoutComparator extends AbstractConditionalElementLayoutComparator {

	public ConditionalLinkLayoutComparator(IMFCompareManager compareManager) {
		super(compareManager);
	}

	@Override
	public void setElement(IMFElement elem, IProject project) {
		super.setElement(elem, project, new String[]{"linkLayout", "$POSITION$"}); //$NON-NLS-1$ //$NON-NLS-2$
	}
	
}
