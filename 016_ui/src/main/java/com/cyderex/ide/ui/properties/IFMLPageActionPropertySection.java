/*
 * Action section that adds no rows of its own. Both hooks are empty, so it shows and refreshes
 * only what the superclass builds.
 */
package com.cyderex.ide.ui.properties;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.ide.model.IAction;

import java.util.List;

import org.eclipse.core.resources.IProject;
import org.eclipse.swt.widgets.Composite;

public final class IFMLPageActionPropertySection extends
		AbstractActionPropertySection {
	
	public IFMLPageActionPropertySection() {
		super(2);
	}
	/**
	 * Empty on purpose: there are no inner rows to create here, and none to refresh in the next
	 * override.
	 */
	@Override
	void appendInnerControls(Composite gridComposite, int externalEditorsCount) {
	}
	@Override
	void doRefreshInnerControls(List<IMFElement> models, IAction action,
			IMFElement commonParent, boolean isEditableProject,
			IMFRootElement rootElement, IProject[] referencedProjects) {
	}
}
