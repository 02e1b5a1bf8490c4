/*
 * Builds the mobile layout property section for a GrSys grid: a label, five element-layout editors
 * and a component configuration editor. getModels narrows a single selection to one it accepts. A
 * grid placed in a layout location is swapped for that location, and any other rejected element is
 * logged and discarded. refresh climbs the parent chain to the enclosing page and copies its id
 * and label into the page fields, skipping any field that is null. Editing is allowed only when
 * the superclass check passes and the element belongs to the viewer model.
 */
package com.cyderex.ide.ui.properties;

import com.google.common.collect.Lists;
import com.cyderex.commons.eclipse.core.runtime.Logs;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.ui.properties.TextFieldPropertyItem;
import com.cyderex.commons.mf.ui.views.properties.tabbed.TabbedPropertySheetPage;
import com.cyderex.ide.core.grid.grsys.converter.GridType;
import com.cyderex.ide.model.ICell;
import com.cyderex.ide.model.IGenericPanelLike;
import com.cyderex.ide.model.IGrid;
import com.cyderex.ide.model.ILayoutLocation;
import com.cyderex.ide.model.ISubPage;
import com.cyderex.ide.styles.core.IElementLayout;
import com.cyderex.ide.ui.WRUIPlugin;
import com.cyderex.ide.ui.viewers.WebMLElementLabelProvider;
import com.cyderex.model.query.AbstractLayoutModelExplorer;

import java.util.List;

import org.eclipse.core.resources.IProject;
import org.eclipse.swt.widgets.Composite;

public class GridGrSysLayoutMobilePropertySection extends AbstractLayoutPropertySection {
	
	private TextFieldPropertyItem pageIdItem;
	private TextFieldPropertyItem pageNameItem;

	@Override
	public void createControls(Composite parent, TabbedPropertySheetPage aTabbedPropertySheetPage) {
		super.createControls(parent, aTabbedPropertySheetPage);
		// main composite
		final Composite gridComposite = getWidgetHelper().createMainGridComposite(parent);

		// External Editor Field Count
		int externalEditorsCount = 3;

		// Label 
		createLabelPropertyItem(gridComposite, externalEditorsCount);

		/** The element layout */
		createElementLayoutPropertyItem(gridComposite, IElementLayout.Type.FRAME, externalEditorsCount);
		createElementLayoutPropertyItem(gridComposite, IElementLayout.Type.CELL, externalEditorsCount);
		createElementLayoutPropertyItem(gridComposite, IElementLayout.Type.ATTRIBUTE, externalEditorsCount);
		createElementLayoutPropertyItem(gridComposite, IElementLayout.Type.FIELD, externalEditorsCount);
		createElementLayoutPropertyItem(gridComposite, IElementLayout.Type.EVENT, externalEditorsCount);
		
	    // Component Configuration
	    createLayoutComponentConfigurationPropertyItem(gridComposite, externalEditorsCount);
	}
	
	@Override
	public List<IMFElement> getModels() {
		List<IMFElement> models = superGetModels();
		// Only a single selection is inspected. A null, empty or multi-element list passes through
		// unchanged, and a parentless element is accepted as it is.
		if (models != null && models.size() == 1) {
			IMFElement model = models.iterator().next();
			IMFElement parent = model.getParentElement();
			if (parent == null) {
				return models;
			}
			if (model instanceof IGrid) {
				if (parent instanceof IGenericPanelLike || parent instanceof ISubPage) {
					return models;
				}
				// A grid inside a cell is kept only when GridType.isCoreCell accepts that cell.
				if (parent instanceof ICell && GridType.isCoreCell((ICell) parent)) {
					return models;
				}
				// A grid in a layout location is replaced by the location, so the section edits
				// the location's properties. Example: a grid whose parent is an ILayoutLocation
				// yields a new one-element list holding that parent.
				if (parent instanceof ILayoutLocation) {
					return Lists.<IMFElement>newArrayList(parent);
				}
			}

			// Every other single selection with a parent, including any non-grid element, is
			// logged and replaced by an empty list.
			Logs.logError("Invalid models:\n"+models+"\nparent:\n"+parent, WRUIPlugin.getDefault().getBundle());
			return Lists.<IMFElement>newArrayList();
		}
		return models;
	}

	/**
	 * getModels reads the inherited list through this method, so overriding it changes what
	 * getModels filters.
	 */
	protected List<IMFElement> superGetModels() {
		return super.getModels();
	}

	@Override
	protected void refresh(List<IMFElement> models, IMFElement model, IMFElement commonParent, boolean isEditableProject, AbstractLayoutModelExplorer<?> layoutHelper) {
		IMFElement page = null;
		if (model != null) {
			IMFElement elem = model.getParentElement();
			// Walks up from the model's parent and stops at the first match. A sub-page yields the
			// element it references, and a panel-like element yields itself.
			while (elem != null && page == null) {
				if (elem instanceof ISubPage) {
					ISubPage subPage = (ISubPage) elem;
					page = subPage.getReferenceElement();
					break;
				} else if (elem instanceof IGenericPanelLike) {
					page = elem;
					break;
				}
				elem = elem.getParentElement();
			}
		}
		// With no page found, the fields are cleared so text from an earlier selection does not
		// remain.
		if (page == null) {
			if (pageIdItem != null) {
				pageIdItem.setText("");
			}
			if (pageNameItem != null) {
				pageNameItem.setText("");
			}
		}
		else {
			if (pageIdItem != null) {
				pageIdItem.setText(page.valueOf("@id"));
			}
			if (pageNameItem != null) {
				pageNameItem.setText(WebMLElementLabelProvider.INSTANCE.getText(page));
			}
		}
		// Read-only state follows the project's editability and is set after the text on each
		// refresh.
		if (pageIdItem != null) {
			pageIdItem.setReadOnly(!isEditableProject);
		}
		if (pageNameItem != null) {
			pageNameItem.setReadOnly(!isEditableProject);
		}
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
