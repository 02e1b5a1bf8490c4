/*
 * Layout section that shows the number of Cell children of a row layout element. The value is
 * computed rather than stored: the text item overrides getModelValue with an XPath count over
 * layout:Cell children, so the shown number follows the model's children.
 */
package com.cyderex.ide.ui.properties;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.ui.properties.TextFieldPropertyItem;
import com.cyderex.commons.mf.ui.views.properties.tabbed.TabbedPropertySheetPage;
import com.cyderex.model.query.AbstractLayoutModelExplorer;

import java.util.List;

import org.eclipse.swt.widgets.Composite;

public class RowLayoutPropertySection extends AbstractLayoutPropertySection {

	private TextFieldPropertyItem	cellCountItem;

	@Override
	public void createControls(Composite parent, TabbedPropertySheetPage aTabbedPropertySheetPage) {
		super.createControls(parent, aTabbedPropertySheetPage);

		Composite gridComposite = getWidgetHelper().createMainGridComposite(parent);
		int externalEditorsCount = 0;
		
		cellCountItem = new TextFieldPropertyItem("cellCount", "Nr. of Cells", true, externalEditorsCount) { //$NON-NLS-1$ //$NON-NLS-2$
			@Override
			public String getModelValue(IMFElement model) {
				// Counts only direct layout:Cell children of the element, so cells nested deeper
				// do not add to the number.
				return model.valueOf("count(layout:Cell)"); //$NON-NLS-1$ 
			}
		};
		cellCountItem.createControls(gridComposite, this);
	}

	@Override
	protected void refresh(List<IMFElement> models, IMFElement model, IMFElement commonParent, boolean isEditableProject, AbstractLayoutModelExplorer<?> layoutHelper) {
		// Only the cell count item is refreshed; the editable-project flag is not used here.
		cellCountItem.refresh(models, model, commonParent, null);
	}
}
