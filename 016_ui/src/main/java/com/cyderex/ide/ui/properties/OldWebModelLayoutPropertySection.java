/*
 * Builds a property-sheet section with the shared series of layout editors, followed by a boolean
 * "Inherit Parameters" toggle bound to layout:inheritParameters. When the toggle's state is read
 * for a web project, the project's web model is read instead, so a project and its model show the
 * same value. createControls must run before refresh, which uses the toggle field assigned there.
 */
package com.cyderex.ide.ui.properties;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.ui.properties.NewBooleanPropertyItem;
import com.cyderex.commons.mf.ui.views.properties.tabbed.TabbedPropertySheetPage;
import com.cyderex.commons.mf.ui.views.properties.tabbed.TabbedPropertySheetWidgetFactory;
import com.cyderex.ide.model.IWebProject;
import com.cyderex.ide.styles.core.IElementLayout;
import com.cyderex.ide.styles.core.IStylePage;
import com.cyderex.model.query.AbstractLayoutModelExplorer;

import java.util.List;

import org.eclipse.swt.widgets.Composite;

public class OldWebModelLayoutPropertySection extends
		AbstractLayoutPropertySection {

	/**
	 * inherit parameters
	 */
	private NewBooleanPropertyItem inheritParametersItem;

	@Override
	public void createControls(Composite parent,
			TabbedPropertySheetPage aTabbedPropertySheetPage) {
		// Inherited setup runs first, before this section requests its grid and adds items.
		super.createControls(parent, aTabbedPropertySheetPage);

		final Composite gridComposite = getWidgetHelper()
				.createMainGridComposite(parent);
		// One count of 3 is shared by all items, including the trailing toggle.
		int externalEditorsCount = 3;

		// Rows appear in the order of these calls.
		this.createStylePropertyItem(gridComposite, externalEditorsCount);
		this.createElementLayoutPropertyItem(gridComposite, IElementLayout.Type.PAGE,
				externalEditorsCount);
		this.createLayoutManagerPropertyItem(gridComposite, externalEditorsCount);
		this.createElementLayoutPropertyItem(gridComposite, IElementLayout.Type.GRID,
				externalEditorsCount);
		this.createElementLayoutPropertyItem(gridComposite, IElementLayout.Type.FRAME,
				externalEditorsCount);
		this.createElementLayoutPropertyItem(gridComposite, IElementLayout.Type.CELL,
				externalEditorsCount);
		this.createElementLayoutPropertyItem(gridComposite, IElementLayout.Type.ATTRIBUTE,
				externalEditorsCount);
		this.createElementLayoutPropertyItem(gridComposite, IElementLayout.Type.FIELD,
				externalEditorsCount);
		this.createElementLayoutPropertyItem(gridComposite, IElementLayout.Type.EVENT,
				externalEditorsCount);
		this.createStylePagePropertyItem(gridComposite, IStylePage.Type.ERROR,
				externalEditorsCount);
		this.createStylePagePropertyItem(gridComposite, IStylePage.Type.EXPIRE,
				externalEditorsCount);
		this.createStylePagePropertyItem(gridComposite, IStylePage.Type.LOGIN,
				externalEditorsCount);
		this.createLayoutComponentConfigurationPropertyItem(gridComposite, externalEditorsCount);
		this.createLinkedResourcesPropertyItem(gridComposite, externalEditorsCount);

		// An anonymous subclass overrides only how a single element's state is read; creating the
		// controls and writing the value are inherited unchanged.
		inheritParametersItem = new NewBooleanPropertyItem("layout:inheritParameters", "Inherit Parameters", externalEditorsCount) { //$NON-NLS-1$
			@Override
			protected TabbedPropertySheetWidgetFactory.PropertyBoolean3StateHyperlink.State getSingleState(IMFElement model, Object data) {
				// a web project delegates to its web model
				if (model instanceof IWebProject) {
					// The local parameter is reassigned, so the superclass computes the state from
					// the web model and not from the project itself.
					model = ((IWebProject) model).getWebModel();
				}
				return super.getSingleState(model, data);
			}
		};
		inheritParametersItem.createControls(gridComposite, this);
	}

	/**
	 * Refresh the TabbedPropertySection
	 */
	@Override
	protected void refresh(List<IMFElement> models, IMFElement model,
			IMFElement commonParent, boolean isEditableProject,
			AbstractLayoutModelExplorer<?> layoutHelper) {

		// The toggle is refreshed against the current selection with null as the extra data
		// argument.
		inheritParametersItem.refresh(models, model, commonParent, null);
        // Unlike the page layout section, setEnabled is not called here; only editing is switched
        // off, and only for a project that is not editable.
        if (!isEditableProject) {
        	inheritParametersItem.setEditable(false);
        }
	}

}
