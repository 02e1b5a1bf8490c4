/*
 * Drives a layout tab of the property sheet. Subclasses call the create methods to build only the
 * editors they need, and refresh(List, IMFElement, ...) later fills each editor that exists from
 * the selected models. Each combo gets matching value and label arrays built from the sorted names
 * that the style model offers for the project's style nature, with an empty first entry and an
 * optional "Others..." last entry. The shown value is the one every selected model shares, paired
 * with the value they all inherit through the layout explorer; either is null when the models
 * disagree. Refresh ends by calling the abstract refresh hook with the explorer's layout model.
 */
package com.cyderex.ide.ui.properties;

import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.cyderex.commons.eclipse.core.runtime.Logs;
import com.cyderex.commons.internal.mf.MFElement;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.commons.mf.MFPlugin;
import com.cyderex.commons.mf.ui.properties.ComboPropertyItem;
import com.cyderex.commons.mf.ui.properties.IBulkSection;
import com.cyderex.commons.mf.ui.properties.TextFieldPropertyItem;
import com.cyderex.commons.mf.ui.swt.CCombo2;
import com.cyderex.commons.startup.commons.MFDebugHelper;
import com.cyderex.ide.components.core.ComponentsProjectType;
import com.cyderex.ide.core.UnitHelper;
import com.cyderex.ide.core.WRContext;
import com.cyderex.ide.core.CydeRexNatures;
import com.cyderex.ide.core.grid.managers.ILayoutSystem;
import com.cyderex.ide.core.grid.managers.LayoutSystemManager;
import com.cyderex.ide.model.ICell;
import com.cyderex.ide.model.ICustomLocation;
import com.cyderex.ide.model.IGenericPanelLike;
import com.cyderex.ide.model.IGrid;
import com.cyderex.ide.model.ILayoutComponent;
import com.cyderex.ide.model.ILayoutComponentPart;
import com.cyderex.ide.model.IViewComponent;
import com.cyderex.ide.model.IViewElement;
import com.cyderex.ide.model.IWebModel;
import com.cyderex.ide.model.IWebProject;
import com.cyderex.ide.styles.StylesPlugin;
import com.cyderex.ide.styles.core.IElementLayout;
import com.cyderex.ide.styles.core.IStylePage;
import com.cyderex.ide.ui.WRUIPlugin;
import com.cyderex.ide.ui.dialogs.OtherLayoutItemChooser;
import com.cyderex.ide.ui.properties.items.ElementLayoutPropertyItem;
import com.cyderex.ide.ui.properties.items.LayoutComponentConfigurationPropertyItem;
import com.cyderex.ide.ui.properties.items.LayoutManagerPropertyItem;
import com.cyderex.ide.ui.properties.items.LinkedResourcesPropertyItem;
import com.cyderex.ide.ui.properties.items.StylePagePropertyItem;
import com.cyderex.ide.ui.properties.items.StylePropertyItem;
import com.cyderex.ide.ui.viewers.WebMLElementLabelProvider;
import com.cyderex.ide.units.core.IComponentType;
import com.cyderex.ide.units.core.ITopPluginType;
import com.cyderex.model.query.AbstractLayoutModelExplorer;
import com.cyderex.model.query.Explorer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.Assert;
import org.eclipse.swt.widgets.Composite;

public abstract class AbstractLayoutPropertySection extends
		AbstractWebMLPropertySection implements IBulkSection {

	private TextFieldPropertyItem labelItem;

	private StylePropertyItem styleItem;

	private TextFieldPropertyItem styleClassItem;

	/**
	 * Keyed by layout type and kept in insertion order, so refresh visits element layout items in
	 * the order the subclass created them.
	 */
	private final Map<IElementLayout.Type, ElementLayoutPropertyItem> elementLayoutPropertyItems;

	private TextFieldPropertyItem viewElementPropertyItem;

	/**
	 * Same as the element layout map, but for style page items, one per style page type.
	 */
	private final Map<IStylePage.Type, StylePagePropertyItem> stylePagePropertyItems;

	private LayoutComponentConfigurationPropertyItem configurationItem;

	private LinkedResourcesPropertyItem linkedResourcesItem;
	
	private LayoutManagerPropertyItem layoutManagerPropertyItem;

	/**
	 * Only the two maps are built here; every other item stays null until its create method runs,
	 * and refresh skips any item that is still null.
	 */
	public AbstractLayoutPropertySection() {
		elementLayoutPropertyItems = new LinkedHashMap<IElementLayout.Type, ElementLayoutPropertyItem>();
		stylePagePropertyItems = new LinkedHashMap<IStylePage.Type, StylePagePropertyItem>();
	}

	/**
	 * An item only takes part in refresh if its create method ran first on the composite the
	 * subclass lays out; externalEditorsCount is passed straight to the item.
	 */
	protected final void createStylePropertyItem(Composite gridComposite,
			int externalEditorsCount) {
		styleItem = new StylePropertyItem("layout:style", "Style",
				externalEditorsCount);
		styleItem.createControls(gridComposite, this);
	}

	protected final void createLabelPropertyItem(Composite composite,
			int externalEditorsCount) {
		labelItem = new TextFieldPropertyItem("label", "Label", false,
				externalEditorsCount);
		labelItem.createControls(composite, this);
	}

	protected final void createStyleClassPropertyItem(Composite composite,
			int externalEditorsCount) {
		styleClassItem = new TextFieldPropertyItem("styleClass",
				"Style Class", false, externalEditorsCount);
		styleClassItem.createControls(composite, this);
	}

	protected final void createUnitPropertyItem(Composite gridComposite,
			int externalEditorsCount) {
		// Refresh fills this item with setText from the interaction element the models share, not
		// through the item's own refresh.
		viewElementPropertyItem = new TextFieldPropertyItem("",
				"Component", true, externalEditorsCount);
		viewElementPropertyItem.createControls(gridComposite, this);
	}

	protected final void createLinkedResourcesPropertyItem(
			Composite gridComposite, int externalEditorsCount) {
		linkedResourcesItem = new LinkedResourcesPropertyItem(
				"Old Resources", externalEditorsCount);
		linkedResourcesItem.createControls(gridComposite, this);
	}
	
	protected final void createLayoutManagerPropertyItem(Composite gridComposite, int externalEditorsCount) {
		layoutManagerPropertyItem = new LayoutManagerPropertyItem(externalEditorsCount);
		layoutManagerPropertyItem.createControls(gridComposite, this);
	}
	
	protected final void createElementLayoutPropertyItem(Composite gridComposite,
			IElementLayout.Type type, int externalEditorsCount) {
		ElementLayoutPropertyItem item = new ElementLayoutPropertyItem(type,
				externalEditorsCount);
		item.createControls(gridComposite, this);
		// Creating a second item for the same type fails this assertion, so each type maps to at
		// most one item.
		Assert.isTrue(!elementLayoutPropertyItems.containsKey(item.type));
		elementLayoutPropertyItems.put(item.type, item);
	}
	
	/**
	 * Returns null when no item was created for that type.
	 */
	protected ElementLayoutPropertyItem getElementLayoutPropertyItem(IElementLayout.Type type){
		return elementLayoutPropertyItems.get(type);
	}

	protected final void createStylePagePropertyItem(Composite gridComposite,
			IStylePage.Type type, int externalEditorsCount) {
		StylePagePropertyItem item = new StylePagePropertyItem(type,
				externalEditorsCount);
		item.createControls(gridComposite, this);
		Assert.isTrue(!stylePagePropertyItems.containsKey(item.type));
		stylePagePropertyItems.put(item.type, item);
	}

	protected final void createLayoutComponentConfigurationPropertyItem(
			Composite gridComposite, int externalEditorsCount) {
		configurationItem = new LayoutComponentConfigurationPropertyItem("Component Conf.",
				externalEditorsCount);
		configurationItem.createControls(gridComposite, this);
	}

	protected final ComboPropertyItem createAlignPropertyItem(
			Composite gridComposite, int externalEditorsCount) {
		ComboPropertyItem item = new ComboPropertyItem("align",
				"Horiz. Align", externalEditorsCount);
		item.createControls(gridComposite, this);
		// The empty first value stands for no alignment; values and labels are matched by index.
		final String[] values = { "", "left", "center", "right", "justify",
				"char" };
		final String[] labels = { "", "Left", "Center", "Right", "Justify",
				"Char" };
		item.setItems(values, labels, "", "", "");
		registerDefaultErrorIcons(item, "Invalid " + item.getLabelText(), "");
		return item;
	}

	protected final ComboPropertyItem createVAlignPropertyItem(
			Composite gridComposite, int externalEditorsCount) {
		ComboPropertyItem item = new ComboPropertyItem("valign",
				"Vertical Align", externalEditorsCount);
		item.createControls(gridComposite, this);
		final String[] values = { "", "top", "middle", "bottom", "baseline" };
		final String[] labels = { "", "Top", "Middle", "Bottom", "Baseline" };
		item.setItems(values, labels, "", "", "");
		registerDefaultErrorIcons(item, "Invalid " + item.getLabelText(), "");
		return item;
	}

	/**
	 * Fills the style combo. The models are normalised first: each web project is swapped for its
	 * web model, nulls are dropped and duplicates removed. For example, a selection of [project P,
	 * its model W] becomes [W].
	 */
	private final void refreshStyle(List<IMFElement> models,
			AbstractLayoutModelExplorer<?> layoutHelper,
			boolean isEditableProject, IMFRootElement rootElement,IProject[] referencedProjects) {
		List<IMFElement> newModels = Lists.newArrayList();
		if (newModels != null) {
			for (IMFElement m : models) {
				if (m instanceof IWebProject) {
					m = ((IWebProject) m).getWebModel();
				}
				if (m != null && !newModels.contains(m)) {
					newModels.add(m);
				}
			}
		}
		models = newModels;
		String commonInheritedStyle = getCommonInheritedStyle(models,
				layoutHelper);
		String style = AbstractWebMLPropertySection.getCommonValue(models,
				"layout:style");
		// Style names come from the style model for the style nature of the project holding the
		// root element, together with the referenced projects, and are sorted alphabetically.
		String styleNatureId = CydeRexNatures.getSupportedStyleProjectNature(MFPlugin
				.getDefault().getFile(rootElement).getProject());
		List<String> styleNames = new ArrayList<String>(StylesPlugin.getStyleModel()
				.getStyleProjectNames(styleNatureId,referencedProjects)); 
		Collections.sort(styleNames);
		// The root element is cast to IWebProject here, so it must be one.
		boolean supportOthers = OtherLayoutItemChooser.supportOthers(
				(IWebProject) rootElement, null, null, null);
		// Example: two style names with "Others..." supported give 4 slots: "", name1, name2,
		// "Others...".
		int count = styleNames.size() + 1;
		String values[] = new String[count + (supportOthers ? 1 : 0)];
		String labels[] = new String[values.length];
		int i = 0;
		values[i] = "";
		labels[i] = "";
		i++;
		for (String name : styleNames) {
			values[i] = name;
			labels[i] = name;
			i++;
		}
		if (supportOthers) {
			labels[i] = "Others..."; 
			values[i] = "Others...";
		}

		styleItem.setEnabled(true);
		styleItem.setEditable(isEditableProject);
		styleItem.setItems(values, labels, style, commonInheritedStyle);
	}

	/**
	 * Returns the component type every model shares, compared by identity, or null if the list is
	 * null or empty or any two types differ. Every model must be an ILayoutComponent or the cast
	 * fails. A null type on the first models leaves the slot open, so the next non-null type
	 * becomes the common one.
	 */
	protected final static IComponentType getCommonUnitType(
			List<IMFElement> models, ComponentsProjectType componentsProjectType) {
		if (models == null || models.isEmpty()) {
			return null;
		}
		IComponentType commonUnitType = null;
		for (IMFElement model : models) {
			IViewComponent viewComponent = ((ILayoutComponent) model)
					.getReferenceElement();
			IComponentType unitType = (IComponentType) UnitHelper.getTopPluginType(
					viewComponent, componentsProjectType);
			if (commonUnitType == null) {
				commonUnitType = unitType;
			} else if (commonUnitType != unitType) {
				return null;
			}
		}
		return commonUnitType;
	}

	/**
	 * Returns the inherited layout path every model shares, or null when any argument is null or
	 * two paths differ. Each model must be an MFElement because its DOM element is read. A null
	 * path before any non-null one is passed over, while a null after one counts as a mismatch.
	 */
	public final static String getCommonInheritedLayoutValue(
			List<IMFElement> models, AbstractLayoutModelExplorer<?> layoutHelper,
			IElementLayout.Type type) {
		if (models == null || models.isEmpty() || layoutHelper == null
				|| type == null) {
			return null;
		}
		String commonInheritedValue = null;
		for (IMFElement model : models) {
			String v = layoutHelper
					.getLayout(((MFElement) model).getDOMElement(), type.type)
					.getPath();
			if (commonInheritedValue == null) {
				commonInheritedValue = v;
			} else if (!commonInheritedValue.equals(v)) {
				return null;
			}
		}
		return commonInheritedValue;
	}

	/**
	 * Same rule as the layout value, applied to the inherited style of each model's DOM element.
	 */
	public final static String getCommonInheritedStyle(List<IMFElement> models,
			AbstractLayoutModelExplorer<?> layoutHelper) {
		if (models == null || models.isEmpty() || layoutHelper == null) {
			return null;
		}
		String commonInheritedValue = null;
		for (IMFElement model : models) {
			String v = layoutHelper.getStyle(((MFElement) model).getDOMElement());
			if (commonInheritedValue == null) {
				commonInheritedValue = v;
			} else if (!commonInheritedValue.equals(v)) {
				return null;
			}
		}
		return commonInheritedValue;
	}

	/**
	 * Same rule for the inherited style page of the given type; unlike the layout version, a null
	 * type is not checked up front.
	 */
	public final static String getCommonInheritedStylePage(
			List<IMFElement> models, AbstractLayoutModelExplorer<?> layoutHelper,
			IStylePage.Type type) {
		if (models == null || models.isEmpty() || layoutHelper == null) {
			return null;
		}
		String commonInheritedValue = null;
		for (IMFElement model : models) {
			String v = layoutHelper.getStylePage(
					((MFElement) model).getDOMElement(), type.type);
			if (commonInheritedValue == null) {
				commonInheritedValue = v;
			} else if (!commonInheritedValue.equals(v)) {
				return null;
			}
		}
		return commonInheritedValue;
	}

	/**
	 * Fills one element layout combo. The first step edits the caller's list: the root element is
	 * removed and the web model is added once in its place. Because refresh passes the same list
	 * to every item, later items and the style pages see the edited list.
	 */
	private final static void refreshElementLayout(List<IMFElement> models,
			IMFElement model, ElementLayoutPropertyItem item,
			AbstractLayoutModelExplorer<?> layoutHelper, boolean isEditableProject,
			IMFRootElement rootElement,IProject[] referencedProjects) {
		// The project must have a supported components type; checkNotNull throws otherwise.
		ComponentsProjectType componentsProjectType = Preconditions
				.checkNotNull(ComponentsProjectType.getSupportedType(MFPlugin
						.getDefault().getFile(rootElement).getProject()));

		IWebModel webModel = ((IWebProject) rootElement).getWebModel();

		if (models.contains(rootElement)) {
			models.remove(rootElement);
			if (!models.contains(webModel) && webModel != null) {
				models.add(webModel);
			}
		}

		String styleNatureId = CydeRexNatures
				.getSupportedStyleProjectNature(MFPlugin.getDefault()
						.getFile(rootElement).getProject());
		final IElementLayout.Type type = item.type;
		item.setModel(model);
		Class<? extends IMFElement> commonPublicType = getCommonPublicType(models);
		String layoutElement = AbstractWebMLPropertySection.getCommonValue(models,
				"layout:" + type.attributeName);
		String commonInheritedValue = null;
		// Any exception while reading inherited values leaves the inherited value null, so the
		// combo is still filled.
		try {
			commonInheritedValue = getCommonInheritedLayoutValue(models,
					layoutHelper, type);
		} catch (Exception e) {
			if (MFDebugHelper.ENABLED && "".equals("xxx"))
				Logs.logWarning(e, WRUIPlugin.getDefault().getBundle());
		}
		List<String> layoutElementNames = null;
		item.setEnabled(true);
		// Component layouts depend on the component type. When the selection has no single common
		// type, the item is disabled, both the shown and inherited values are cleared, and only
		// the empty entry remains.
		if (type == IElementLayout.Type.COMPONENT) {
			ITopPluginType commonUnitType = (ITopPluginType) getCommonUnitType(models,
					componentsProjectType);
			item.setUnitType(commonUnitType);
			if (commonUnitType != null) {
				layoutElementNames = new ArrayList<String>(StylesPlugin
						.getStyleModel().getComponentLayoutNames(
								commonUnitType.getName(), styleNatureId,referencedProjects));
			} else {
				layoutElementNames = new ArrayList<String>(1);
				item.setEnabled(false);
				layoutElement = null;
				commonInheritedValue = null;
			}
		} else {
			layoutElementNames = new ArrayList<String>(StylesPlugin
					.getStyleModel().getElementLayoutNames(type, styleNatureId,referencedProjects)); 
		}
		
		Collections.sort(layoutElementNames);
		// Slots are reserved ahead of the names: one for the empty entry, plus "None" for frames,
		// plus "Print Frame" and "None" for cells whose common public type is ICell,
		// ICustomLocation or IGrid. Example: such a cell with three names gets 6 slots, or 7 with
		// "Others...".
		int count = 0;
		if(type.equals(IElementLayout.Type.FRAME)){
			count = layoutElementNames.size() + 2;
		}
		else if (type.equals(IElementLayout.Type.CELL)
				&& (commonPublicType == ICell.class
						|| commonPublicType == ICustomLocation.class || commonPublicType == IGrid.class)) {
			count = layoutElementNames.size() + 3;
		} else{
			count = layoutElementNames.size() + 1;
		}
		// Whether "Others..." is offered depends here on the layout type and the item's unit type
		// name.
		boolean supportOthers = OtherLayoutItemChooser.supportOthers(
				(IWebProject) rootElement, item.type, null,
				item.getUnitTypeName());
		String values[] = new String[count + (supportOthers ? 1 : 0)];
		String labels[] = new String[values.length];
		int i = 0;
		values[i] = "";
		labels[i] = "";
		i++;
		// The fixed entries sit at indices 1 and 2, and i moves past them so the sorted names
		// follow directly.
		if(type.equals(IElementLayout.Type.FRAME)){
			values[1] = "None";
			labels[1] = "None";
			i++;
		}else{
			if (type.equals(IElementLayout.Type.CELL)
					&& (commonPublicType == ICell.class
							|| commonPublicType == ICustomLocation.class || commonPublicType == IGrid.class)) {
				values[1] = "Print Frame";
				labels[1] = "Print Frame";
				i++;
				values[2] = "None";
				labels[2] = "None";
				i++;

			}
		}
		for (String name : layoutElementNames) {
			values[i] = name;
			labels[i] = name;
			i++;
		}
		if (supportOthers) {
			labels[i] = "Others...";
			values[i] = "Others...";
		}
		// When the model's layout system refuses user templates for this type, the combo only
		// shows the system's label in angle brackets and stays disabled; no items are set in that
		// case.
		ILayoutSystem layoutSystem=LayoutSystemManager.INSTANCE.getCurrentLayoutSystem(model);
		if(layoutSystem!=null &&!layoutSystem.supportUserTemplate(type, model)){
			CCombo2 combo = item.getComboControl();
			combo.setText("<"+layoutSystem.getLabel()+">");
			item.setEnabled(false);
		}else{
			item.setEditable(isEditableProject);
			item.setItems(values, labels, layoutElement, commonInheritedValue);
		}	
		// Runs in both branches, with the possibly edited models list.
		item.refreshButtons(models);
		
	}

	/**
	 * Fills one style page combo in the same way as refreshStyle, but on the list as given,
	 * without swapping web projects for their models.
	 */
	private final static void refreshStylePage(List<IMFElement> models,
			StylePagePropertyItem item, AbstractLayoutModelExplorer<?> layoutHelper,
			boolean isEditableProject, IMFRootElement rootElement,IProject[] referencedProjects) {
		final IStylePage.Type type = item.type;
		String commonStylePage = AbstractWebMLPropertySection.getCommonValue(models,
				"layout:" + type.attributeName);
		String commonInheritedStylePage = null;
		try {
			commonInheritedStylePage = getCommonInheritedStylePage(models,
					layoutHelper, type);
		} catch (Throwable e) {
			if (MFDebugHelper.ENABLED && "".equals("xxxx"))
				Logs.logWarning(e, WRUIPlugin.getDefault().getBundle());
		}
		String styleNatureId = CydeRexNatures
				.getSupportedStyleProjectNature(MFPlugin.getDefault()
						.getFile(rootElement).getProject());
		List<String> pageNames = null;
		pageNames = new ArrayList<String>(StylesPlugin.getStyleModel()
				.getStylePageNames(type, styleNatureId,referencedProjects));
		Collections.sort(pageNames);
		int count = pageNames.size() + 1;
		boolean supportOthers = OtherLayoutItemChooser.supportOthers(
				(IWebProject) rootElement, null, type, null);
		String values[] = new String[count + (supportOthers ? 1 : 0)];
		String labels[] = new String[values.length];
		int i = 0;
		values[i] = ""; 
		labels[i] = "";
		i++;
		for (String name : pageNames) {
			values[i] = name;
			labels[i] = name;
			i++;
		}
		if (supportOthers) {
			labels[i] = "Others...";
			values[i] = "Others...";
		}
		// This only switches editing off; it never switches it back on.
		if (!isEditableProject) {
			item.setEditable(false);
		}
		item.setItems(values, labels, commonStylePage,
				commonInheritedStylePage);
	}

	/**
	 * With a single model given, returns that model's interaction element directly, so the model
	 * must be an ILayoutComponentPart. Otherwise returns the element shared by every model in the
	 * list, compared by identity, or null if the list is null or empty, any model has none, or two
	 * differ. The per-model calls pass a non-null model, so the recursion goes only one level
	 * deep.
	 */
	private final static IViewElement getInteractionElement(
			List<IMFElement> models, IMFElement model, Object data) {
		if (model != null) {
			return ((ILayoutComponentPart) model).getInteractionElement();
		}
		if ((models == null) || models.isEmpty()) {
			return null;
		}
		IViewElement commonViewElement = null;
		for (IMFElement m : models) {
			IViewElement viewElement = getInteractionElement(models, m,
					data);
			if (viewElement == null) {
				return null;
			} else if (commonViewElement == null) {
				commonViewElement = viewElement;
			} else if (viewElement != commonViewElement) {
				return null;
			}
		}
		return commonViewElement;
	}

	/**
	 * If the root element's context has no explorer, nothing is refreshed, not even the subclass
	 * hook. Otherwise the items are handled in a fixed order: style, label, style class, element
	 * layouts, style pages, component, configuration, linked resources, layout manager, then the
	 * hook.
	 */
	protected final void refresh(List<IMFElement> models, IMFElement model,
			IMFElement commonParent, boolean isEditableProject,
			IMFRootElement rootElement, IProject[] referencedProjects) {
		Explorer explorer = new WRContext(rootElement).getExplorer();
		if(explorer==null) {
			return;
		}
		AbstractLayoutModelExplorer<?> layoutHelper = explorer.layoutModel();
		if (styleItem != null) {
			refreshStyle(models, layoutHelper, isEditableProject, rootElement,referencedProjects);
		}

		if (labelItem != null) {
			labelItem.refresh(models, model, commonParent, null);
			// Label and style class are enabled only when a single model is passed, and become
			// read-only for non-editable projects.
			labelItem.setEnabled(model != null);
			labelItem.setReadOnly(!isEditableProject);
		}

		if (styleClassItem != null) {
			styleClassItem.refresh(models, model, commonParent, null);
			styleClassItem.setEnabled(model != null);
			styleClassItem.setReadOnly(!isEditableProject);
		}

		// Runs in creation order; each call may change the models list that the following calls
		// receive.
		for (ElementLayoutPropertyItem item : elementLayoutPropertyItems
				.values()) {
			refreshElementLayout(models, model, item, layoutHelper,
					isEditableProject, rootElement, referencedProjects);
		}
		for (StylePagePropertyItem item : stylePagePropertyItems.values()) {
			refreshStylePage(models, item, layoutHelper, isEditableProject,
					rootElement, referencedProjects);
		}
		if (viewElementPropertyItem != null) {
			IViewElement commonViewElement = getInteractionElement(models,
					model, null);
			if (commonViewElement != null) {
				viewElementPropertyItem.setText(WebMLElementLabelProvider.INSTANCE
						.getText(commonViewElement));
			} else {
				viewElementPropertyItem.setText("");
			}
			// For generic panel-like elements, the text just set is replaced with a generic text
			// built from the public type.
			if (commonViewElement instanceof IGenericPanelLike) {
				viewElementPropertyItem
						.setText(WebMLElementLabelProvider.getGenericText(commonViewElement
								.getPublicType()));
			}
		}

		if (configurationItem != null) {
			configurationItem.refresh(models, model, commonParent, null);
			configurationItem.setEnabled(model != null);
			if (!isEditableProject) {
				configurationItem.setEditable(false);
			}
		}

		if (linkedResourcesItem != null) {
			linkedResourcesItem.refresh(models, model, commonParent, null);
			if (!isEditableProject) {
				linkedResourcesItem.setEditable(false);
			}
		}

		if (layoutManagerPropertyItem != null) {
			layoutManagerPropertyItem.refresh(models, model, commonParent, layoutHelper);
			if (!isEditableProject) {
				layoutManagerPropertyItem.setEditable(false);
			}
		}
		
		// The subclass hook runs last, after all the shared items are filled.
		refresh(models, model, commonParent, isEditableProject, layoutHelper);
	}

	/**
	 * Receives the selection without the root element and referenced projects, plus the layout
	 * model, so subclasses can refresh their own items.
	 */
	protected abstract void refresh(List<IMFElement> models, IMFElement model,
			IMFElement commonParent, boolean isEditableProject,
			AbstractLayoutModelExplorer<?> layoutHelper);
}
