/*
 * Adds a running-profiles editor to the generic module definition section through the
 * inner-control hooks. createInnerControls stores the item in a field that refreshInnerControls
 * then uses with no null check. Controls must therefore be created before any refresh, or the
 * refresh fails.
 */
package com.cyderex.ide.ui.properties;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.ide.ui.properties.items.RunningProfilesPropertyItem;

import java.util.List;

import org.eclipse.core.resources.IProject;
import org.eclipse.swt.widgets.Composite;

public final class ContentModuleDefinitionPropertySection extends AbstractGenericModuleDefinitionPropertySection {

	private RunningProfilesPropertyItem fRunningProfilesItem;
	
	public ContentModuleDefinitionPropertySection() {
		// The value 1 passed to the base constructor matches the external editor count that
		// createInnerControls later receives.
		super(1);
	}


	@Override
	protected void createInnerControls(final Composite gridComposite, final int externalEditorsCount) {
		fRunningProfilesItem = new RunningProfilesPropertyItem(externalEditorsCount);
		fRunningProfilesItem.createControls(gridComposite, this);
	}

	@Override
	protected void refreshInnerControls(final List<IMFElement> models, final IMFElement model,
			final IMFElement commonParent, final boolean isEditableProject,
			final IMFRootElement rootElement, final IProject[] referencedProjects) {
		// The item reloads from the selection with a null last argument. Editability is only ever
		// switched off here and is never set back to true for editable projects.
		fRunningProfilesItem.refresh(models, model, commonParent, null);
		if (!isEditableProject) {
			fRunningProfilesItem.setEditable(false);
		}
	}
}
