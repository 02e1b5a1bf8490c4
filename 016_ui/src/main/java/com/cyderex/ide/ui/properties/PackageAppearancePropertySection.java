/*
 * A property section for package appearance: a color item backed by PackageColorsManager, a
 * "gr:colorOnlyOnEntity" checkbox, and a hide-container item. The hide-container item is created
 * only while AlphaFigureManager.ENABLED is true. createControls must run before refresh, which
 * uses the items without null checks except for showItem. showItem stays null when the flag is
 * off, so each use of it is guarded. In projects that cannot be edited, every created item is made
 * non-editable at the end of refresh.
 */
package com.cyderex.ide.ui.properties;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.commons.mf.ui.editors.AlphaFigureManager;
import com.cyderex.commons.mf.ui.properties.CustomColorPropertyItem;
import com.cyderex.commons.mf.ui.properties.IBulkSection;
import com.cyderex.commons.mf.ui.properties.NewBooleanPropertyItem;
import com.cyderex.commons.mf.ui.views.properties.tabbed.TabbedPropertySheetPage;
import com.cyderex.ide.ui.figures.PackageColorsManager;

import java.util.List;

import org.eclipse.core.resources.IProject;
import org.eclipse.swt.widgets.Composite;

public class PackageAppearancePropertySection extends AbstractWebMLPropertySection implements IBulkSection {

	private CustomColorPropertyItem colorItem;

	private NewBooleanPropertyItem onlyForEntityItem;
	/**
	 * Stays null unless AlphaFigureManager.ENABLED was true when the controls were built.
	 */
	private HideContainerPropertyItem showItem;	
	@SuppressWarnings("deprecation")
	@Override
	public void createControls(Composite parent,
			TabbedPropertySheetPage aTabbedPropertySheetPage) {
		super.createControls(parent, aTabbedPropertySheetPage);
		final Composite gridComposite = getWidgetHelper().createMainGridComposite(parent);
		final int externalEditorsCount = 2;
		colorItem = new CustomColorPropertyItem(PackageColorsManager.getDefault(), externalEditorsCount);
		colorItem.createControls(gridComposite, this); 
		onlyForEntityItem = new NewBooleanPropertyItem("gr:colorOnlyOnEntity", "Apply Color to Classes", externalEditorsCount);
		onlyForEntityItem.createControls(gridComposite, this);
		
		if(AlphaFigureManager.ENABLED) {
			showItem = new HideContainerPropertyItem(externalEditorsCount);
			showItem.createControls(gridComposite, this);
		}
	}
	
	@SuppressWarnings("deprecation")
	protected void refresh(List<IMFElement> models, IMFElement model, IMFElement commonParent,  boolean isEditableProject, IMFRootElement rootElement, IProject[] referencedProjects) {
		colorItem.refresh(models, model, commonParent, null);
		// The color item needs a non-null model, while the checkbox is enabled for any selection.
		colorItem.setEnabled(model != null);
		onlyForEntityItem.refresh(models, model, commonParent, null);
		onlyForEntityItem.setEnabled(true);
		if(showItem != null) {
			showItem.refresh(models, model, commonParent, null);
			// HideContainerPropertyItem decides its own enable state from the same selection
			// arguments.
			showItem.setEnabled(HideContainerPropertyItem.computeEnableState(models, model, commonParent));
		}
		// Applied after the enable calls, so a read-only project locks all items whatever their
		// enabled state.
		if(!isEditableProject) {
			colorItem.setEditable(false);
			onlyForEntityItem.setEditable(false);
			if(showItem != null) {
				showItem.setEditable(false);
			}
		}
	}
}
