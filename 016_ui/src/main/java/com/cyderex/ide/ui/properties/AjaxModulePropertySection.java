/*
 * Shows only the computation-mode combo for a module: the base class builds and refreshes that
 * combo, and both hooks here are left empty, so no extra rows are added or updated.
 */
package com.cyderex.ide.ui.properties;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.ide.model.IModule;

import java.util.List;

import org.eclipse.core.resources.IProject;
import org.eclipse.swt.widgets.Composite;

public final class AjaxModulePropertySection extends
		AjaxGenericModuleDefinitionReferencePropertySection<IModule> {

	/**
	 * Constructor.
	 */
	public AjaxModulePropertySection() {
		// False makes the base refresh require an IModule selection; zero is the combo's external
		// editor count.
		super(false, 0);
	}

	@Override
	protected final void createInnerControls(Composite gridComposite,
			int externalEditorsCount) {
		// no inner controls
	}

	@Override
	protected final void refreshInnerControls(List<IMFElement> models,
			IModule module, IMFElement commonParent, boolean isEditableProject,
			IMFRootElement rootElement, IProject[] referencedProjects) {
		// no inner controls
	}
}
