/*
 * Module section that adds nothing. Both overrides pass their arguments to the superclass
 * unchanged, so it shows exactly the superclass rows.
 */
package com.cyderex.ide.ui.properties;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.ide.model.IModule;

import java.util.List;

import org.eclipse.core.resources.IProject;
import org.eclipse.swt.widgets.Composite;

public final class IFMLPageModulePropertySection extends AbstractModulePropertySection {
	
	public IFMLPageModulePropertySection() {
		super(2);
	}
	
	@Override
	protected void createInnerControls(Composite gridComposite,
			int externalEditorsCount) {
		// Rows created after this call would appear after the superclass rows in the grid, as in
		// the chain module section.
		super.createInnerControls(gridComposite, externalEditorsCount);
	}
	
	@Override
	protected void refreshInnerControls(List<IMFElement> models,
			IModule module, IMFElement commonParent, boolean isEditableProject,
			IMFRootElement rootElement, IProject[] referencedProjects) {
		// Any new rows must be refreshed after this call, matching their creation order.
		super.refreshInnerControls(models, module, commonParent, isEditableProject, rootElement, referencedProjects);
	}
	
}
