/*
 * Builds a property-sheet section that adds a fixed series of layout editors to one grid
 * composite: style, per-element layouts, layout manager, style pages, component configuration and
 * linked resources. It then adds a boolean "Split Subpages" toggle bound to the
 * layout:splitSubPages property. createControls must run before refresh, because refresh uses the
 * toggle field, which is only assigned there. Of the controls built here, refresh updates only
 * that toggle.
 */
package com.cyderex.ide.ui.properties;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.ui.properties.NewBooleanPropertyItem;
import com.cyderex.commons.mf.ui.views.properties.tabbed.TabbedPropertySheetPage;
import com.cyderex.ide.styles.core.IElementLayout;
import com.cyderex.ide.styles.core.IStylePage;
import com.cyderex.model.query.AbstractLayoutModelExplorer;

import java.util.List;

import org.eclipse.swt.widgets.Composite;

public class OldPageLayoutPropertySection extends AbstractLayoutPropertySection {

	/**
	 * Split Subpages
	 */
	private NewBooleanPropertyItem splitSubPagesItem;

	@Override
	public void createControls(final Composite parent,
			final TabbedPropertySheetPage aTabbedPropertySheetPage) {
		// Runs the inherited section setup before this section adds its own grid and items.
		super.createControls(parent, aTabbedPropertySheetPage);

		final Composite gridComposite = getWidgetHelper()
				.createMainGridComposite(parent);
		// The same count of 3 is passed to every item created below, so each row is built with the
		// same number of external editors.
		int externalEditorsCount = 3;

		// Items are added to the grid in call order, so this sequence fixes the top-to-bottom
		// order of the rows.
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
		
		// The first argument is the model property key the toggle reads and writes, and the second
		// is its visible label.
		splitSubPagesItem = new NewBooleanPropertyItem(
				"layout:splitSubPages", "Split Subpages", externalEditorsCount); //$NON-NLS-1$
		splitSubPagesItem.createControls(gridComposite, this);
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
		splitSubPagesItem.refresh(models, model, commonParent, null);
        // Enabling happens on every refresh, so the toggle is active again whatever an earlier
        // refresh did.
        splitSubPagesItem.setEnabled(true);
        // For a project that is not editable the toggle stays enabled but cannot be edited; this
        // method never sets editable back to true.
        if (!isEditableProject) {
        	splitSubPagesItem.setEditable(false);
        }
	}

}
