/*
 * Builds the web cell property section: the shared layout items plus editors for row and column
 * span, horizontal and vertical alignment, width, height, padding and CSS style. createControls
 * creates every item once and keeps the attribute editors in fields. refresh reloads each editor
 * from the selection, then sets its enabled, editable or read-only state from the model and from
 * whether the project is editable. refresh dereferences every field, so createControls must have
 * run first.
 */
package com.cyderex.ide.ui.properties;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.ui.properties.ComboPropertyItem;
import com.cyderex.commons.mf.ui.properties.TextFieldPropertyItem;
import com.cyderex.commons.mf.ui.views.properties.tabbed.TabbedPropertySheetPage;
import com.cyderex.ide.styles.core.IElementLayout.Type;
import com.cyderex.model.query.AbstractLayoutModelExplorer;

import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.eclipse.core.resources.IProject;
import org.eclipse.swt.widgets.Composite;

/**
 * Properties section to edit the style of the selected cell.
 * 
 * @see ICell
 * 
 */
public class CellLayoutWebPropertySection extends AbstractLayoutPropertySection {
	/**
	 * Editors bound to the cell attributes named in createControls; every one is assigned there.
	 */
	private TextFieldPropertyItem rowspanItem;
	private TextFieldPropertyItem colspanItem;
	private ComboPropertyItem alignItem;
	private ComboPropertyItem vAlignItem;
	private TextFieldPropertyItem widthItem;
	private TextFieldPropertyItem heightItem;
	private TextFieldPropertyItem paddingItem;
	private TextFieldPropertyItem cssStyleItem;

	@Override
	public void createControls(Composite parent,
			TabbedPropertySheetPage aTabbedPropertySheetPage) {
		super.createControls(parent, aTabbedPropertySheetPage);
		Composite gridComposite = getWidgetHelper().createMainGridComposite(
				parent);
		int externalEditorsCount = 3;
		createLabelPropertyItem(gridComposite, externalEditorsCount);

		createStylePropertyItem(gridComposite, externalEditorsCount);
		createElementLayoutPropertyItem(gridComposite, Type.GRID,
				externalEditorsCount);
		createElementLayoutPropertyItem(gridComposite, Type.FRAME,
				externalEditorsCount);
		createElementLayoutPropertyItem(gridComposite, Type.CELL,
				externalEditorsCount);
		createElementLayoutPropertyItem(gridComposite, Type.ATTRIBUTE,
				externalEditorsCount);
		createElementLayoutPropertyItem(gridComposite, Type.FIELD,
				externalEditorsCount);
		createElementLayoutPropertyItem(gridComposite, Type.EVENT,
				externalEditorsCount);
        createLayoutComponentConfigurationPropertyItem(gridComposite, externalEditorsCount);
		// An empty or missing rowspan is shown as "1": defaultIfEmpty swaps null or "" for the
		// default, so a stored "3" shows 3 and no value shows 1.
		rowspanItem = new TextFieldPropertyItem("rowspan", "Row Span", true,
				externalEditorsCount) {
			@Override
			public String getModelValue(IMFElement model) {
				String modelValue = super.getModelValue(model);
				return StringUtils.defaultIfEmpty(modelValue, "1");
			}
		};
		rowspanItem.createControls(gridComposite, this);

		// Same defaulting to "1" as rowspan, applied to colspan.
		colspanItem = new TextFieldPropertyItem("colspan", "Column Span", true,
				externalEditorsCount) {
			@Override
			public String getModelValue(IMFElement model) {
				String modelValue = super.getModelValue(model);
				return StringUtils.defaultIfEmpty(modelValue, "1");
			}
		};
		colspanItem.createControls(gridComposite, this);
		alignItem = createAlignPropertyItem(gridComposite, externalEditorsCount);
		vAlignItem = createVAlignPropertyItem(gridComposite, externalEditorsCount);

		widthItem = new TextFieldPropertyItem("width", "Width", false,
				externalEditorsCount);
		widthItem.createControls(gridComposite, this);

		heightItem = new TextFieldPropertyItem("height", "Height", false,
				externalEditorsCount);
		heightItem.createControls(gridComposite, this);

		paddingItem = new TextFieldPropertyItem("padding", "Padding", false,
				externalEditorsCount);
		paddingItem.createControls(gridComposite, this);

		cssStyleItem = new TextFieldPropertyItem("cssStyle", "CSS Style", false,
				externalEditorsCount);
		cssStyleItem.createControls(gridComposite, this);

	}

	@Override
	protected void refresh(final List<IMFElement> models,
			final IMFElement model, final IMFElement commonParent,
			final boolean isEditableProject,
			AbstractLayoutModelExplorer<?> layoutHelper) {
		// Span and alignment items take their editability straight from isEditableProject.
		rowspanItem.refresh(models, model, commonParent, null);
		rowspanItem.setEditable(isEditableProject);

		colspanItem.refresh(models, model, commonParent, null);
		colspanItem.setEditable(isEditableProject);

		alignItem.refresh(models, model, commonParent, null);
		vAlignItem.refresh(models, model, commonParent, null);

		widthItem.refresh(models, model, commonParent, null);
		// Width, height, padding and CSS style are enabled only when a model is given; a null
		// model disables all four.
		widthItem.setEnabled(model != null);

		heightItem.refresh(models, model, commonParent, null);
		heightItem.setEnabled(model != null);

		paddingItem.refresh(models, model, commonParent, null);
		paddingItem.setEnabled(model != null);

		cssStyleItem.refresh(models, model, commonParent, null);
		cssStyleItem.setEnabled(model != null);

		alignItem.setEditable(isEditableProject);
		vAlignItem.setEditable(isEditableProject);

		// These four text fields are locked through setReadOnly rather than setEditable, and are
		// read-only exactly when the project is not editable.
		widthItem.setReadOnly(!isEditableProject);
		heightItem.setReadOnly(!isEditableProject);
		paddingItem.setReadOnly(!isEditableProject);
		cssStyleItem.setReadOnly(!isEditableProject);
	}

	@Override
	protected boolean doEvaluateEditablePropertySection(IMFElement model,
			IProject project) {
		// A false from the superclass ends the check; otherwise belongToViewerModel() decides.
		if (!super.doEvaluateEditablePropertySection(model, project)) {
			return false;
		}

		return belongToViewerModel();
	}
}
