/*
 * Extends the shared event-and-port section with a target screen picker, passing 3 to the
 * superclass constructor. fillGridComposite creates the picker, and refresh updates it after the
 * superclass refresh. The picker is enabled only when a common parent is present and is locked in
 * a non-editable project.
 */
package com.cyderex.ide.ui.properties;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.commons.mf.ui.views.properties.tabbed.TabbedPropertySheetPage;
import com.cyderex.ide.model.IBackEvent;
import com.cyderex.ide.ui.properties.items.TargetScreenPropertyItem;

import java.util.List;

import org.eclipse.core.resources.IProject;
import org.eclipse.swt.widgets.Composite;

/**
 * Back event property section
 *
 */
public final class BackEventPropertySection extends AbstractEventNPortPropertySection {

	private TargetScreenPropertyItem fTargetScreenPropertyItem;

	public BackEventPropertySection() {
		super(3);
	}

	@Override
	protected void fillGridComposite(Composite gridComposite, int externalEditorsCount, TabbedPropertySheetPage aTabbedPropertySheetPage) {
		fTargetScreenPropertyItem = new TargetScreenPropertyItem(externalEditorsCount);
		fTargetScreenPropertyItem.createControls(gridComposite, this);
	}

	@Override
	protected void refresh(List<IMFElement> models, IMFElement model, IMFElement commonParent, boolean isEditableProject,
      IMFRootElement rootElement, IProject[] referencedProjects) {
		// The cast requires the selected model to be a back event; any other type throws
		// ClassCastException.
		IBackEvent event = (IBackEvent) model;
		super.refresh(models, event, commonParent, isEditableProject, rootElement, referencedProjects);
		// A null common parent disables the target screen picker.
		boolean isEnabled = commonParent != null;
		fTargetScreenPropertyItem.refresh(models, event, commonParent, null);
		fTargetScreenPropertyItem.setEnabled(isEnabled);
		if (!isEditableProject) {
			fTargetScreenPropertyItem.setEditable(false);
		}
	}


}
