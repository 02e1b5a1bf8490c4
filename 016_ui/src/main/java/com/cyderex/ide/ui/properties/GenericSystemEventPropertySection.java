/*
 * Section for generic system events that adds no controls of its own and passes zero external
 * editors to the superclass. refresh only verifies the model type before delegating. Editing
 * requires both the inherited check and membership in the viewer model.
 */
package com.cyderex.ide.ui.properties;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.commons.mf.ui.views.properties.tabbed.TabbedPropertySheetPage;
import com.cyderex.ide.model.IGenericSystemEvent;

import java.util.List;

import org.eclipse.core.resources.IProject;
import org.eclipse.swt.widgets.Composite;

public final class GenericSystemEventPropertySection extends AbstractEventNPortPropertySection {

	public GenericSystemEventPropertySection() {
		super(0);
	}

	@Override
	protected void fillGridComposite(Composite gridComposite, int externalEditorsCount,
			TabbedPropertySheetPage aTabbedPropertySheetPage) {
	}

	@Override
	protected void refresh(List<IMFElement> models, IMFElement model, IMFElement commonParent,
			boolean isEditableProject, IMFRootElement rootElement, IProject[] referencedProjects) {
		// The cast makes a selection that is not an IGenericSystemEvent fail here before
		// delegation; the object passed on is the same model.
		final IGenericSystemEvent event = (IGenericSystemEvent) model;
		super.refresh(models, event, commonParent, isEditableProject, rootElement, referencedProjects);
	}

	protected boolean doEvaluateEditablePropertySection(IMFElement model, IProject project) {
		// The inherited check runs first, so belongToViewerModel is consulted only when it has
		// already passed.
		if (!super.doEvaluateEditablePropertySection(model, project)) {
			return false;
		}
		return belongToViewerModel();
	}

}
