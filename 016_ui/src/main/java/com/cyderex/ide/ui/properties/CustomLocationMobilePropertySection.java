/*
 * Builds and refreshes the layout section for a mobile custom location. The grid holds name,
 * label, style, five element layout editors, component configuration, alignment, width, height,
 * padding and CSS style, all with an external editor count of 3. refresh reloads only the items
 * kept in fields; the ones made by the inherited create helpers are not touched here.
 * doEvaluateEditablePropertySection further limits editing to elements of the viewer model.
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

public final class CustomLocationMobilePropertySection extends AbstractLayoutPropertySection {

	private TextFieldPropertyItem nameItem;
	
	private ComboPropertyItem alignItem;
	
	private ComboPropertyItem vAlignItem;
	
	private TextFieldPropertyItem widthItem;
	
	private TextFieldPropertyItem heightItem;
	
	private TextFieldPropertyItem paddingItem;
	
	private TextFieldPropertyItem cssStyleItem;
	
	@Override
	public void createControls(final Composite parent, final TabbedPropertySheetPage aTabbedPropertySheetPage) {
		super.createControls(parent, aTabbedPropertySheetPage);
		final Composite gridComposite = getWidgetHelper().createMainGridComposite(parent);
		final int externalEditorsCount = 3;
		// Name is the only text item built with true as its third argument; width, height, padding
		// and CSS style pass false.
		nameItem = new TextFieldPropertyItem("name", "Name", true, externalEditorsCount);
		nameItem.createControls(gridComposite, this);
		createLabelPropertyItem(gridComposite, externalEditorsCount);
		createStylePropertyItem(gridComposite, externalEditorsCount);
		// One editor is built per element layout type, in the order frame, cell, attribute, field,
		// event, and the grid shows them in that order.
		createElementLayoutPropertyItem(gridComposite, IElementLayout.Type.FRAME, externalEditorsCount);
		createElementLayoutPropertyItem(gridComposite, IElementLayout.Type.CELL, externalEditorsCount);
		createElementLayoutPropertyItem(gridComposite, IElementLayout.Type.ATTRIBUTE, externalEditorsCount);
		createElementLayoutPropertyItem(gridComposite, IElementLayout.Type.FIELD, externalEditorsCount);
		createElementLayoutPropertyItem(gridComposite, IElementLayout.Type.EVENT, externalEditorsCount);
		createLayoutComponentConfigurationPropertyItem(gridComposite, externalEditorsCount);
		// The align and vertical align combos come back from inherited helpers and are kept in
		// fields so refresh can reload and lock them.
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

	@Override
	protected void refresh(final List<IMFElement> models, final IMFElement model,
			final IMFElement commonParent, final boolean isEditableProject,
			final AbstractLayoutModelExplorer<?> layoutHelper) {
		// Each text item is reloaded and then enabled only if model is non-null. The two align
		// combos are reloaded without that enable step.
		nameItem.refresh(models, model, commonParent, null);
		nameItem.setEnabled(model != null);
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
		// Text items are locked with setReadOnly and the combos with setEditable(false). The
		// label, style and layout items made by the helpers are not locked here.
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

	@Override
	protected boolean doEvaluateEditablePropertySection(final IMFElement model, final IProject project) {
		// The inherited check must pass first. belongToViewerModel is then the deciding test, the
		// same rule the custom location condition section uses.
		if (!super.doEvaluateEditablePropertySection(model, project)) {
			return false;
		}
		return belongToViewerModel();
	}
}
