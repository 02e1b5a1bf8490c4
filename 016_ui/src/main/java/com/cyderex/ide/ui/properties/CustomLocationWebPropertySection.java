/*
 * Builds and refreshes a property panel for a layout location element: a name field, the label,
 * style and per-kind layout selectors from the base class, two alignment combos, and width,
 * height, padding and CSS style text fields. createControls must run before refresh, because
 * refresh dereferences the item fields that createControls assigns. Each refresh reloads the held
 * items from the current selection and disables the text fields when there is no model. On a
 * non-editable project those held items are locked, while the items built only by base-class
 * helpers are left alone.
 */
package com.cyderex.ide.ui.properties;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.ui.properties.ComboPropertyItem;
import com.cyderex.commons.mf.ui.properties.TextFieldPropertyItem;
import com.cyderex.commons.mf.ui.views.properties.tabbed.TabbedPropertySheetPage;
import com.cyderex.ide.styles.core.IElementLayout;
import com.cyderex.model.query.AbstractLayoutModelExplorer;

import java.util.List;

import org.eclipse.core.resources.IProject;
import org.eclipse.swt.widgets.Composite;

public class CustomLocationWebPropertySection extends AbstractLayoutPropertySection {

	private TextFieldPropertyItem nameItem;
	private ComboPropertyItem alignItem;
	private ComboPropertyItem vAlignItem;
	private TextFieldPropertyItem widthItem;
	private TextFieldPropertyItem heightItem;
	private TextFieldPropertyItem paddingItem;
	private TextFieldPropertyItem cssStyleItem;

	public void createControls(Composite parent, TabbedPropertySheetPage aTabbedPropertySheetPage) {
		super.createControls(parent, aTabbedPropertySheetPage);

		Composite gridComposite = getWidgetHelper().createMainGridComposite(parent);
		// The same count is passed to every item created here, so all rows are laid out against
		// one value.
		int externalEditorsCount = 3;

		nameItem = new TextFieldPropertyItem("name", "Name", true, externalEditorsCount);
		nameItem.createControls(gridComposite, this);
		
		createLabelPropertyItem(gridComposite, externalEditorsCount);
		createStylePropertyItem(gridComposite, externalEditorsCount);
		
		// One layout selector per layout kind, created in this fixed order, which is the order the
		// rows take in the grid.
		createElementLayoutPropertyItem(gridComposite, IElementLayout.Type.GRID, externalEditorsCount);
		createElementLayoutPropertyItem(gridComposite, IElementLayout.Type.FRAME, externalEditorsCount);
		createElementLayoutPropertyItem(gridComposite, IElementLayout.Type.CELL, externalEditorsCount);
		createElementLayoutPropertyItem(gridComposite, IElementLayout.Type.ATTRIBUTE, externalEditorsCount);
		createElementLayoutPropertyItem(gridComposite, IElementLayout.Type.FIELD, externalEditorsCount);
		createElementLayoutPropertyItem(gridComposite, IElementLayout.Type.EVENT, externalEditorsCount);
		createLayoutComponentConfigurationPropertyItem(gridComposite, externalEditorsCount);
		
		// The base class creates the alignment combos, but they are kept here so refresh can
		// reload and lock them.
		alignItem = createAlignPropertyItem(gridComposite, externalEditorsCount);
		vAlignItem = createVAlignPropertyItem(gridComposite, externalEditorsCount);

		widthItem = new TextFieldPropertyItem("width", "Width", false, externalEditorsCount);
		widthItem.createControls(gridComposite, this);
		heightItem = new TextFieldPropertyItem("height", "Height", false, externalEditorsCount);
		heightItem.createControls(gridComposite, this);
		
		paddingItem = new TextFieldPropertyItem("padding", "Padding", false, externalEditorsCount);
		paddingItem.createControls(gridComposite, this);
		
		cssStyleItem = new TextFieldPropertyItem("cssStyle", "CSS Style", false, externalEditorsCount);
		cssStyleItem.createControls(gridComposite, this);
	}

	protected void refresh(List<IMFElement> models, IMFElement model, IMFElement commonParent,
			boolean isEditableProject, AbstractLayoutModelExplorer<?> layoutHelper) {
		// The fourth argument is null for every item here; enablement depends only on whether a
		// model is present.
		nameItem.refresh(models, model, commonParent, null);
		nameItem.setEnabled(model != null);
		// The alignment combos are refreshed but never disabled, even when model is null.
		alignItem.refresh(models, model, commonParent, null);
		vAlignItem.refresh(models, model, commonParent, null);
		widthItem.refresh(models, model, commonParent, null);
		widthItem.setEnabled(model != null);
		heightItem.refresh(models, model, commonParent, null);
		heightItem.setEnabled(model != null);
		paddingItem.refresh(models, model, commonParent, null);
		paddingItem.setEnabled(model != null);
		cssStyleItem.refresh(models, model, commonParent, null);
		cssStyleItem.setEnabled(model != null);
		
		// Combos are locked with setEditable and text fields with setReadOnly; nothing here
		// unlocks them when the project is editable.
		if (!isEditableProject) {
			nameItem.setReadOnly(true);
			alignItem.setEditable(false);
			vAlignItem.setEditable(false);
			widthItem.setReadOnly(true);
			heightItem.setReadOnly(true);
			paddingItem.setReadOnly(true);
			cssStyleItem.setReadOnly(true);
		}
	}

	protected boolean doEvaluateEditablePropertySection(IMFElement model, IProject project) {
		// The base check runs first and short-circuits, so belongToViewerModel is only consulted
		// when the base allows editing.
		if (!super.doEvaluateEditablePropertySection(model, project)) {
			return false;
		}
		return belongToViewerModel();
	}

}
