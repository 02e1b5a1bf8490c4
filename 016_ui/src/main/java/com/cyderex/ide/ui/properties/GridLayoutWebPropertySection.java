/*
 * Builds the property section for a grid under the plain grid layout. It holds page id and name,
 * row and column counts, style, six element-layout editors, component configuration, alignment,
 * and five text attributes such as width and CSS style. refresh computes the page, row and column
 * fields from the model tree, while the alignment and attribute items reload themselves from the
 * selected models. Every item is created in createControls and used without null checks in
 * refresh, so createControls must run first. Editing needs the superclass check to pass and the
 * element to belong to the viewer model.
 */
package com.cyderex.ide.ui.properties;

import com.cyderex.commons.eclipse.core.runtime.Logs;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.ui.properties.ComboPropertyItem;
import com.cyderex.commons.mf.ui.properties.TextFieldPropertyItem;
import com.cyderex.commons.mf.ui.views.properties.tabbed.TabbedPropertySheetPage;
import com.cyderex.ide.model.ICustomLocation;
import com.cyderex.ide.model.IGenericPanelLike;
import com.cyderex.ide.model.IGrid;
import com.cyderex.ide.model.IRow;
import com.cyderex.ide.model.ISubPage;
import com.cyderex.ide.styles.core.IElementLayout;
import com.cyderex.ide.ui.viewers.WebMLElementLabelProvider;
import com.cyderex.model.query.AbstractLayoutModelExplorer;

import java.util.List;

import org.eclipse.core.resources.IProject;
import org.eclipse.swt.widgets.Composite;

public final class GridLayoutWebPropertySection extends AbstractLayoutPropertySection {
	
	private TextFieldPropertyItem pageIdItem;
	private TextFieldPropertyItem pageNameItem;
	/**
	 * Row and column counts are derived from the grid's rows on each refresh, not read from stored
	 * attributes.
	 */
	private TextFieldPropertyItem rowCountItem;
	private TextFieldPropertyItem colCountItem;
	private ComboPropertyItem alignItem;
	private TextFieldPropertyItem widthItem;
	private TextFieldPropertyItem heightItem;
	private TextFieldPropertyItem paddingItem;
	private TextFieldPropertyItem spacingItem;
	private TextFieldPropertyItem cssStyleItem;

	@Override
	public void createControls(Composite parent, TabbedPropertySheetPage aTabbedPropertySheetPage) {
		super.createControls(parent, aTabbedPropertySheetPage);
		// main composite
		final Composite gridComposite = getWidgetHelper().createMainGridComposite(parent);

		// External Editor Field Count
		int externalEditorsCount = 3;

		// Label 
		createLabelPropertyItem(gridComposite, externalEditorsCount);

		// Page Id
		pageIdItem = new TextFieldPropertyItem("pageId", "Page Id", true, externalEditorsCount);
		pageIdItem.createControls(gridComposite, this);
		// Page Name
		pageNameItem = new TextFieldPropertyItem("pageName", "Page Name", true, externalEditorsCount);
		pageNameItem.createControls(gridComposite, this);
		// Rows and Cols
		rowCountItem = new TextFieldPropertyItem("rowCount", "Rows", true, externalEditorsCount);
		rowCountItem.createControls(gridComposite, this);
		colCountItem = new TextFieldPropertyItem("colCount", "Cols", true, externalEditorsCount);
		colCountItem.createControls(gridComposite, this);
		// Style 
		createStylePropertyItem(gridComposite, externalEditorsCount);
		/** The element layout */
		createElementLayoutPropertyItem(gridComposite, IElementLayout.Type.GRID, externalEditorsCount);
		createElementLayoutPropertyItem(gridComposite, IElementLayout.Type.FRAME, externalEditorsCount);
		createElementLayoutPropertyItem(gridComposite, IElementLayout.Type.CELL, externalEditorsCount);
		createElementLayoutPropertyItem(gridComposite, IElementLayout.Type.ATTRIBUTE, externalEditorsCount);
		createElementLayoutPropertyItem(gridComposite, IElementLayout.Type.FIELD, externalEditorsCount);
		createElementLayoutPropertyItem(gridComposite, IElementLayout.Type.EVENT, externalEditorsCount);
		
	    // Component Configuration
	    createLayoutComponentConfigurationPropertyItem(gridComposite, externalEditorsCount);
		// createAlignPropertyItem returns the combo so that refresh can reload it and lock it
		// later.
		alignItem = createAlignPropertyItem(gridComposite, externalEditorsCount);
		widthItem = new TextFieldPropertyItem("width", "Width", false, externalEditorsCount);
		widthItem.createControls(gridComposite, this);
		heightItem = new TextFieldPropertyItem("height", "Height", false, externalEditorsCount);
		heightItem.createControls(gridComposite, this);
		paddingItem = new TextFieldPropertyItem("padding", "Cell Padding", false, externalEditorsCount);
		paddingItem.createControls(gridComposite, this);
		spacingItem = new TextFieldPropertyItem("spacing", "Cell Spacing", false, externalEditorsCount);
		spacingItem.createControls(gridComposite, this);
		cssStyleItem = new TextFieldPropertyItem("cssStyle", "CSS Style", false, externalEditorsCount);
		cssStyleItem.createControls(gridComposite, this);
	}
	
	@Override
	protected void refresh(List<IMFElement> models, IMFElement model, IMFElement commonParent, boolean isEditableProject, AbstractLayoutModelExplorer<?> layoutHelper) {
		// The page is taken only from the immediate parent. A sub-page gives its referenced
		// element, a panel-like parent is the page, and a custom location gives its container. Any
		// other parent leaves page null.
		if (model != null) {
			IMFElement parent = model.getParentElement();
			IGenericPanelLike page;
			if (parent instanceof ISubPage) {
				page = (IGenericPanelLike) ((ISubPage) parent).getReferenceElement();
			} else if (parent instanceof IGenericPanelLike) {
				page = (IGenericPanelLike) parent;
			} else if (parent instanceof ICustomLocation) {
				page = ((ICustomLocation) parent).getParentCustomLocationContainer();
			} else {
				page = null;
			}
			// A missing page is logged together with the model, and the fields are cleared rather
			// than left with old values.
			if (page == null) {
				Logs.logError(new StringBuilder("Missing page for model ").append(model).toString());
				pageIdItem.setText("");
				pageNameItem.setText("");
			} else {
				pageIdItem.setText(page.valueOf("@id"));
				pageNameItem.setText(WebMLElementLabelProvider.INSTANCE.getText(page));
			}
		} else {
			pageIdItem.setText("");
			pageNameItem.setText("");
		}
		pageIdItem.setReadOnly(!isEditableProject);
		pageNameItem.setReadOnly(!isEditableProject);

		if (model == null) {
			rowCountItem.setText("");
			colCountItem.setText("");
		} else {
			// A non-null model is assumed to be an IGrid.
			IGrid grid = (IGrid)model;
			List<IRow> rows = grid.getRowList();
			// Rows is the list size and Cols is the widest row. Example: rows with 2, 4 and 3
			// cells give Rows 3 and Cols 4. Rows with no cells give Cols 0.
			if (!rows.isEmpty()) {
				int numCols = 0;
				for (IRow row : rows) {
					int n = row.getCellList().size();
					if (numCols < n) {
						numCols = n;
					}
				}
				rowCountItem.setText(Integer.toString(rows.size()));
				colCountItem.setText(Integer.toString(numCols));
			} else {
				rowCountItem.setText("0");
				colCountItem.setText("0");
			}
		}

		// Each attribute item reloads its own value from the models. The combo is locked through
		// setEditable and the text fields through setReadOnly, both tied to the project's
		// editability.
		alignItem.refresh(models, model, commonParent, null);
		widthItem.refresh(models, model, commonParent, null);
		heightItem.refresh(models, model, commonParent, null);
		paddingItem.refresh(models, model, commonParent, null);
		spacingItem.refresh(models, model, commonParent, null);
		cssStyleItem.refresh(models, model, commonParent, null);
		alignItem.setEditable(isEditableProject);
		widthItem.setReadOnly(!isEditableProject);
		heightItem.setReadOnly(!isEditableProject);
		paddingItem.setReadOnly(!isEditableProject);
		spacingItem.setReadOnly(!isEditableProject);
		cssStyleItem.setReadOnly(!isEditableProject);
	}

	/**
	 * Returns whether the section is editable for the given model and the
	 * element belongs to the viewer model.
	 * 
	 * @param model
	 * @param project
	 */
	@Override
	protected boolean doEvaluateEditablePropertySection(IMFElement model,
			IProject project) {
		if (!super.doEvaluateEditablePropertySection(model, project)) {
			return false;
		}
		return belongToViewerModel();
	}
	
}
