/*
 * Builds a property-sheet section with the same fixed series of layout editors as the page layout
 * section, but without any extra toggle. Its refresh override has an empty body, so the section
 * does no per-selection work of its own.
 */
package com.cyderex.ide.ui.properties;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.ui.views.properties.tabbed.TabbedPropertySheetPage;
import com.cyderex.ide.styles.core.IElementLayout;
import com.cyderex.ide.styles.core.IStylePage;
import com.cyderex.model.query.AbstractLayoutModelExplorer;

import java.util.List;

import org.eclipse.swt.widgets.Composite;

public final class OldSiteViewLayoutPropertySection extends AbstractLayoutPropertySection {

	@Override
	public void createControls(final Composite parent,
			final TabbedPropertySheetPage aTabbedPropertySheetPage) {
		// Inherited setup must run before the grid composite is requested and filled.
		super.createControls(parent, aTabbedPropertySheetPage);
		
        // All items below share this one grid composite as their parent.
        final Composite gridComposite = getWidgetHelper().createMainGridComposite(parent);
        // Every item gets 3 external editors, the same count the other layout sections use.
        int externalEditorsCount = 3;
        
		// Rows are added in call order, so this order is the order they appear on screen.
		this.createStylePropertyItem(gridComposite,externalEditorsCount);
		this.createElementLayoutPropertyItem(gridComposite,IElementLayout.Type.PAGE,externalEditorsCount);
		this.createLayoutManagerPropertyItem(gridComposite, externalEditorsCount);
		this.createElementLayoutPropertyItem(gridComposite,IElementLayout.Type.GRID,externalEditorsCount);
		this.createElementLayoutPropertyItem(gridComposite,IElementLayout.Type.FRAME,externalEditorsCount);
		this.createElementLayoutPropertyItem(gridComposite,IElementLayout.Type.CELL,externalEditorsCount);
		this.createElementLayoutPropertyItem(gridComposite,IElementLayout.Type.ATTRIBUTE,externalEditorsCount);
		this.createElementLayoutPropertyItem(gridComposite,IElementLayout.Type.FIELD,externalEditorsCount);
		this.createElementLayoutPropertyItem(gridComposite,IElementLayout.Type.EVENT,externalEditorsCount);
		this.createStylePagePropertyItem(gridComposite,IStylePage.Type.ERROR,externalEditorsCount);
		this.createStylePagePropertyItem(gridComposite,IStylePage.Type.EXPIRE,externalEditorsCount);
		this.createStylePagePropertyItem(gridComposite,IStylePage.Type.LOGIN,externalEditorsCount);
		this.createLayoutComponentConfigurationPropertyItem(gridComposite, externalEditorsCount);
		// Linked resources is the last row here, since this section adds no trailing toggle.
		this.createLinkedResourcesPropertyItem(gridComposite, externalEditorsCount);
	}
	

	/**
	 * Refresh the TabbedPropertySection 
	 */
	@Override
	protected void refresh(List<IMFElement> models, IMFElement model, IMFElement commonParent, boolean isEditableProject, AbstractLayoutModelExplorer<?> layoutHelper) {
	}

}
