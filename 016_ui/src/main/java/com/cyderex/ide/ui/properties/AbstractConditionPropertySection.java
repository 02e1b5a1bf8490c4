/*
 * Builds a property tab that shows one condition editor for each visibility-condition type and
 * keeps those editors in step with the selected model element. createControls asks
 * getAvailableTypes for the type list, creates one ConditionPropertyItem per type in a single
 * grid, and stores each one in a map keyed by its type. refresh walks the same list, looks each
 * editor up in that map, and gives it the model, a layout explorer built from the model's root
 * element, and the project's editability. createControls must run before refresh, because refresh
 * reads both the list and the map that createControls fills.
 */
package com.cyderex.ide.ui.properties;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.commons.mf.ui.views.properties.tabbed.TabbedPropertySheetPage;
import com.cyderex.ide.core.WRContext;
import com.cyderex.ide.core.operations.VisibilityConditionTypes;
import com.cyderex.ide.core.operations.VisibilityConditionTypes.Type;
import com.cyderex.ide.ui.properties.items.ConditionPropertyItem;
import com.cyderex.model.query.AbstractLayoutModelExplorer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.core.resources.IProject;
import org.eclipse.swt.widgets.Composite;

/**
 * Base property section for model elements that support visibility
 * condition(s).
 */
public abstract class AbstractConditionPropertySection extends AbstractWebMLPropertySection {

	/**
	 * Default list of seven types, filled once by the static block and returned as is by
	 * getAvailableTypes, so every instance using the default shares this one list object.
	 */
	private static final List<Type> AVAILABLE_TYPES = new ArrayList<Type>();
	static {
		AVAILABLE_TYPES.add(Type.GRID);
		AVAILABLE_TYPES.add(Type.CELL);
		AVAILABLE_TYPES.add(Type.ATTRIBUTE);
		AVAILABLE_TYPES.add(Type.FIELD);
		AVAILABLE_TYPES.add(Type.FIELD_DISABLE);
		AVAILABLE_TYPES.add(Type.EVENT);
		AVAILABLE_TYPES.add(Type.EVENT_DISABLE);
	}

	/**
	 * Captured once in createControls; refresh reuses it without calling getAvailableTypes again,
	 * so the list it walks matches the keys in the items map.
	 */
	private List<Type> types;

	private Map<Type, ConditionPropertyItem> items;

	protected List<Type> getAvailableTypes() {
		return AVAILABLE_TYPES;
	}

	@Override
	public final void createControls(Composite parent,
			TabbedPropertySheetPage aTabbedPropertySheetPage) {
		types = getAvailableTypes();
		super.createControls(parent, aTabbedPropertySheetPage);
		Composite gridComposite = getWidgetHelper().createMainGridComposite(
				parent);

		int externalEditorsCount = 2;
		items = new HashMap<VisibilityConditionTypes.Type, ConditionPropertyItem>();
		// A null or empty list creates no items and leaves the map empty; refresh then returns at
		// once for the same condition.
		if (types != null && !types.isEmpty()) {
			for (Type type : types) {
				ConditionPropertyItem item = createConditionPropertyItem(
						gridComposite, type, externalEditorsCount);
				// If the list holds a type twice, the map keeps only the later item, while both
				// items' controls stay in the grid.
				items.put(type, item);
			}
		}
	}

	protected final void refresh(List<IMFElement> models, IMFElement model,
			IMFElement commonParent, boolean isEditableProject,
			IMFRootElement rootElement, IProject[] referencedProjects) {
		if (types == null || types.isEmpty()) {
			return;
		}
		// Create layout utils
		AbstractLayoutModelExplorer<?> layoutUtils = new WRContext(model
				.getRootElement()).getExplorer().layoutModel();
		// A single layout explorer is built per refresh and shared by every item, not rebuilt per
		// type.
		for (Type type : types) {
			ConditionPropertyItem item = items.get(type);
			refreshConditionPropertyItem(model, item, layoutUtils,
					isEditableProject);
		}
	}

	private final ConditionPropertyItem createConditionPropertyItem(
			Composite composite, Type type, int externalEditorsCount) {
		ConditionPropertyItem item = new ConditionPropertyItem(type,
				externalEditorsCount);
		item.createControls(composite, this);
		return item;
	}

	/**
	 * Default refresh sets the model first and then editability; subclasses may override this to
	 * change how each item is updated.
	 */
	protected void refreshConditionPropertyItem(IMFElement model,
			ConditionPropertyItem item, AbstractLayoutModelExplorer<?> layoutUtils,
			boolean isEditableProject) {
		item.setModel(model, layoutUtils);
		item.setEditable(isEditableProject);
	}

}
