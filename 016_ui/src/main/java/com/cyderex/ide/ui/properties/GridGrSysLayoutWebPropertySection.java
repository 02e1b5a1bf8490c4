/*
 * Builds the web layout property section for a GrSys grid: a label, page id and page name fields,
 * style, layout manager, six element-layout editors and a component configuration editor.
 * getModels keeps a single grid only when its parent is a panel-like element, a sub-page or a core
 * cell. It replaces a grid in a layout location with that location, and it passes through
 * parentless elements and lists that are null, empty or have several elements. Anything else is
 * logged and emptied. refresh fills the page fields from the nearest enclosing page, and editing
 * requires the superclass check plus membership in the viewer model.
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

public final class GridGrSysLayoutWebPropertySection extends AbstractLayoutPropertySection {
	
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

		// Page Id
		pageIdItem = new TextFieldPropertyItem("pageId", "Page Id", true, externalEditorsCount);
		// Both page fields must exist before refresh, which uses them without null checks.
		pageIdItem.createControls(gridComposite, this);
		// Page Name
		pageNameItem = new TextFieldPropertyItem("pageName", "Page Name", true, externalEditorsCount);
		pageNameItem.createControls(gridComposite, this);
		// Style 
		createStylePropertyItem(gridComposite, externalEditorsCount);
		// Layout Manager
		createLayoutManagerPropertyItem(gridComposite, externalEditorsCount);
		/** The element layout */
		createElementLayoutPropertyItem(gridComposite, IElementLayout.Type.GRID, externalEditorsCount);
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
		List<IMFElement> models = super.getModels();
		// Only a single element is inspected. A null, empty or multi-element selection is returned
		// unchanged.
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
				if (parent instanceof ICell && GridType.isCoreCell((ICell) parent)) {
					return models;
				}
				if (parent instanceof ILayoutLocation) {
					// Example: a grid whose parent is a layout location yields a fresh list
					// containing only that location, so the section shows the location's
					// properties.
					return Lists.<IMFElement>newArrayList(parent);
				}
			}
			// Reached for a non-grid element with a parent, or for a grid under any other kind of
			// parent. The error is logged against the plug-in bundle and an empty list is
			// returned.
			Logs.logError("Invalid models:\n"+models+"\nparent:\n"+parent, WRUIPlugin.getDefault().getBundle());
			return Lists.<IMFElement>newArrayList();
		}
		return models;
	}
	
	@Override
	protected void refresh(List<IMFElement> models, IMFElement model, IMFElement commonParent, boolean isEditableProject, AbstractLayoutModelExplorer<?> layoutHelper) {
		IMFElement page = null;
		if (model != null) {
			IMFElement elem = model.getParentElement();
			// Climbs the ancestors until it finds a sub-page, whose referenced element becomes the
			// page, or a panel-like element, which is the page itself. A model with no such
			// ancestor leaves page null.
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
		// Clearing on a missing page stops text from an earlier selection being shown.
		if (page == null) {
			pageIdItem.setText("");
			pageNameItem.setText("");
		}
		else {
			// The id comes from the "@id" query through valueOf, and the name from the shared
			// label provider.
			pageIdItem.setText(page.valueOf("@id"));
			pageNameItem.setText(WebMLElementLabelProvider.INSTANCE.getText(page));
		}
		// Both page fields become read-only whenever the project is not editable.
		pageIdItem.setReadOnly(!isEditableProject);
		pageNameItem.setReadOnly(!isEditableProject);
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
