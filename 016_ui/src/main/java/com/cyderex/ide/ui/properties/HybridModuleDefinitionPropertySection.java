/*
 * Adds hybrid-module rows to the generic module definition section: landmarks, an inheriting
 * Localized flag, a Content Page reference and running profiles, created in that order inside the
 * given grid. refreshInnerControls reloads all four from the current selection and makes them
 * read-only when the project is not editable.
 */
package com.cyderex.ide.ui.properties;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.commons.mf.ui.MFImages;
import com.cyderex.commons.mf.ui.properties.NewBooleanPropertyItem;
import com.cyderex.ide.ui.WebMLImages;
import com.cyderex.ide.ui.properties.items.BooleanInheritingPropertyItem;
import com.cyderex.ide.ui.properties.items.LandmarksPropertyItem;
import com.cyderex.ide.ui.properties.items.PagePropertyItem;
import com.cyderex.ide.ui.properties.items.RunningProfilesPropertyItem;

import java.util.List;

import org.eclipse.core.resources.IProject;
import org.eclipse.swt.widgets.Composite;

public final class HybridModuleDefinitionPropertySection extends AbstractGenericModuleDefinitionPropertySection {
	private LandmarksPropertyItem landmarksItem;
	private NewBooleanPropertyItem localizedItem;
	private PagePropertyItem contentPageItem;
	private RunningProfilesPropertyItem runningProfilesItem;

	public HybridModuleDefinitionPropertySection() {
		super(3);
	}

	@Override
	protected void createInnerControls(Composite gridComposite, int externalEditorsCount) {
		landmarksItem = new LandmarksPropertyItem(externalEditorsCount);
		landmarksItem.createControls(gridComposite, this);
		
		// The inheriting variant is held in a NewBooleanPropertyItem field, so refresh and
		// setEditable are reached through that type.
		localizedItem = new BooleanInheritingPropertyItem("localized", "Localized", externalEditorsCount);
		localizedItem.createControls(gridComposite, this);
		
		contentPageItem = new PagePropertyItem("contentPage", "Content Page", false, true, true, externalEditorsCount, "Go to Content Page", WebMLImages.CONTENT_PAGE.get(),
				MFImages.BROWSE.getDisabled());
		contentPageItem.createControls(gridComposite, this);

		runningProfilesItem = new RunningProfilesPropertyItem(externalEditorsCount);
		runningProfilesItem.createControls(gridComposite, this);
	}

	@Override
	protected void refreshInnerControls(List<IMFElement> models, IMFElement model, IMFElement commonParent, boolean isEditableProject, IMFRootElement rootElement,
			IProject[] referencedProjects) {
		landmarksItem.refresh(models, model, commonParent, null);
		localizedItem.refresh(models, model, commonParent, null);
		contentPageItem.refresh(models, model, commonParent, null);
		// Only the content page item is forced enabled after refreshing; the other three keep
		// whatever enabled state their refresh leaves.
		contentPageItem.setEnabled(true);
		runningProfilesItem.refresh(models, model, commonParent, null);
		// For non-editable projects the enabled states are left untouched; only editing is
		// blocked.
		if (!isEditableProject) {
			landmarksItem.setEditable(false);
			localizedItem.setEditable(false);
			contentPageItem.setEditable(false);
			runningProfilesItem.setEditable(false);
		}
	}

}
