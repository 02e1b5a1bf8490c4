/*
 * A layout property section for pages. It creates style, page layout and layout manager items,
 * element layout items for several element types, style page items for the error, expire and login
 * pages, and a component configuration item. It then adds a "layout:splitSubPages" checkbox. The
 * items appear in the grid in the order they are created. This class refreshes only the checkbox;
 * the other items are created through superclass helpers.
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

public class PageLayoutPropertySection extends AbstractLayoutPropertySection {

	private NewBooleanPropertyItem splitSubPagesItem;
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public void createControls(Composite parent, TabbedPropertySheetPage aTabbedPropertySheetPage) {
		super.createControls(parent, aTabbedPropertySheetPage);

		final Composite gridComposite = getWidgetHelper().createMainGridComposite(parent);
		
		// The same editor count is passed to every item in this section.
		final int externalEditorsCount = 3;
		
		//STYLE
		createStylePropertyItem(gridComposite, externalEditorsCount);
		
		//LAYOUT MANAGER 
		createElementLayoutPropertyItem(gridComposite, IElementLayout.Type.PAGE, externalEditorsCount);
		// The layout manager item is placed right after the PAGE element layout item.
		createLayoutManagerPropertyItem(gridComposite, externalEditorsCount);
		
		//LAYOUT GRID
		createElementLayoutPropertyItem(gridComposite, IElementLayout.Type.GRID, externalEditorsCount);
		//LAYOUT FRAME
		createElementLayoutPropertyItem(gridComposite, IElementLayout.Type.FRAME, externalEditorsCount);
		
		//LAYOUT CELL FIELD
		createElementLayoutPropertyItem(gridComposite, IElementLayout.Type.CELL, externalEditorsCount);
		//LAYOUT ATTRIBUTE FIELD
		createElementLayoutPropertyItem(gridComposite, IElementLayout.Type.ATTRIBUTE, externalEditorsCount);
		// The FIELD layout item sits with ATTRIBUTE under the attribute heading.
		createElementLayoutPropertyItem(gridComposite, IElementLayout.Type.FIELD, externalEditorsCount);
		
		//LAYOUT EVENT FIELD
		createElementLayoutPropertyItem(gridComposite, IElementLayout.Type.EVENT, externalEditorsCount);
		
		//STYLE ERROR PAGE
		createStylePagePropertyItem(gridComposite, IStylePage.Type.ERROR, externalEditorsCount);
		//STYLE EXPIRE PAGE
		createStylePagePropertyItem(gridComposite, IStylePage.Type.EXPIRE, externalEditorsCount);
		//STYLE LOGIN PAGE
		createStylePagePropertyItem(gridComposite, IStylePage.Type.LOGIN, externalEditorsCount);
		
		// COMPONENT CONFIGURATION
		createLayoutComponentConfigurationPropertyItem(gridComposite, externalEditorsCount);
		
		// The only item kept in a field, because it is the only one this class refreshes.
		splitSubPagesItem = new NewBooleanPropertyItem("layout:splitSubPages", "Split Subpages", externalEditorsCount);
		splitSubPagesItem.createControls(gridComposite, this);
	}
	
	@SuppressWarnings("deprecation")
	@Override
	protected void refresh(List<IMFElement> models, IMFElement model, IMFElement commonParent, boolean isEditableProject,
			AbstractLayoutModelExplorer<?> layoutHelper) {
		// The layoutHelper argument is not used here; the checkbox is always enabled and is locked
		// only in projects that cannot be edited.
		splitSubPagesItem.refresh(models, model, commonParent, null);
		splitSubPagesItem.setEnabled(true);
		if(!isEditableProject) {
			splitSubPagesItem.setEditable(false);
		}
	}
}
