/*
 * Shows only the computation-mode combo for an action: the base class builds and refreshes that
 * combo, and both hooks here are left empty, so no extra rows are added or updated.
 */
package com.cyderex.ide.ui.properties;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.ide.model.IAction;

import java.util.List;

import org.eclipse.core.resources.IProject;
import org.eclipse.swt.widgets.Composite;

public final class AjaxActionPropertySection extends
		AjaxGenericModuleDefinitionReferencePropertySection<IAction> {

	/**
	 * Constructor.
	 */
	public AjaxActionPropertySection() {
		// True makes the base refresh require an IAction selection; zero is the combo's external
		// editor count.
		super(true, 0);
	}

	@Override
	protected final void createInnerControls(Composite gridComposite,
			int externalEditorsCount) {
		// no inner controls
	}

	@Override
	protected final void refreshInnerControls(List<IMFElement> models,
			IAction action, IMFElement commonParent, boolean isEditableProject,
			IMFRootElement rootElement, IProject[] referencedProjects) {
		// no inner controls
	}
}
