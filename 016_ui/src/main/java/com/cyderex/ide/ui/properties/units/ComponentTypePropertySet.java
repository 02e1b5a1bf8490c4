/*
 * Property set for a top plug-in type that adds controls in a fixed order. The order is the id
 * item, the holder's regular properties, the optional event-order and custom-descriptor items, and
 * then the below properties. The event-order item exists only when the caller asks for it and the
 * holder is a component type that can place layout components and supports layout events. refresh
 * updates each item, enables event ordering from the selected view component, and sets the custom
 * descriptor's editability from its enclosing module definition. It then refreshes the plug-in
 * properties.
 */
package com.cyderex.ide.ui.properties.units;

import com.google.common.base.Preconditions;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.MFPlugin;
import com.cyderex.commons.mf.ui.properties.IPropertyItem;
import com.cyderex.commons.mf.ui.properties.IdPropertyItem;
import com.cyderex.ide.components.core.ComponentsProjectType;
import com.cyderex.ide.core.UnitHelper;
import com.cyderex.ide.core.WebModelHelper;
import com.cyderex.ide.model.IContentModuleDefinition;
import com.cyderex.ide.model.IGenericModuleDefinition;
import com.cyderex.ide.model.IHybridModuleDefinition;
import com.cyderex.ide.model.IViewComponent;
import com.cyderex.ide.ui.properties.items.CustomDescriptorPropertyItem;
import com.cyderex.ide.ui.properties.items.EventOrderPropertyItem;
import com.cyderex.ide.units.core.IComponentType;
import com.cyderex.ide.units.core.ITopPluginType;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.widgets.Composite;

final class ComponentTypePropertySet extends
		AbstractPluginComponentTypePropertySet<ITopPluginType<?, ?, ?>> {

	/**
	 * False whenever the holder is not a suitable component type, whatever the caller passed.
	 */
	private final boolean fEventOrderFlag;

	private final boolean fCustomDescriptorItemFlag;

	private IdPropertyItem idItem;

	private EventOrderPropertyItem eventOrder;

	private CustomDescriptorPropertyItem customDescriptorItem;

	public ComponentTypePropertySet(
			ITopPluginType<?, ?, ?> propertyHolder,
			boolean eventOrderFlag,
			boolean customDescriptorItemFlag,
			Composite parent,
			PluginComponentPropertySection propSection) {
		super(propertyHolder, parent, propSection);
		fCustomDescriptorItemFlag = customDescriptorItemFlag;
		fEventOrderFlag = propertyHolder instanceof IComponentType
			&& ((IComponentType) propertyHolder).canPlaceLayoutComponent()
			&& ((IComponentType)propertyHolder).supportsLayoutEvents()
			&& eventOrderFlag;
		createPropertyControls();
	}

	private void createPropertyControls() {
		// Every item in the set is created with the same external editors count. The factory
		// maximum is raised to at least 1 when either extra item is present. For example, a
		// factory maximum of 0 with only the custom descriptor flag set gives 1.
		int externalEditorsCount = PluginPropertyItemFactory
				.getMaxExternalEditorsCount(getPropertyHolder());
		externalEditorsCount = Math.max(
				externalEditorsCount,
				(!fEventOrderFlag && !fCustomDescriptorItemFlag) ? 0 : 1);
		// Creation order fixes the order in which the controls are added to the grid composite, so
		// the first plug-in pass must come before the extras and the below pass after them.
		idItem = createIdPropertyItem(externalEditorsCount);
		idItem.createControls(getComposite(), getPropertySection());
		createPluginPropertyControls(externalEditorsCount);
		if (fEventOrderFlag) {
			eventOrder = new EventOrderPropertyItem(externalEditorsCount);
			eventOrder.createControls(getComposite(), getPropertySection());
		}
		if (fCustomDescriptorItemFlag) {
			customDescriptorItem = new CustomDescriptorPropertyItem(
					externalEditorsCount);
			customDescriptorItem.createControls(getComposite(),
					getPropertySection());
		}
		createPluginPropertyBelowControls(externalEditorsCount);
	}

	@Override
	public void refresh(List<IMFElement> models, IMFElement model,
			IMFElement commonParent, boolean isEditableProject) {
		idItem.refresh(models, model, commonParent, null);
		// Needs a first model whose root element has a file. Throws NullPointerException when
		// the project type is not supported.
		ComponentsProjectType componentsProjectType = Preconditions
				.checkNotNull(ComponentsProjectType
						.getSupportedType(MFPlugin.getDefault()
								.getFile(models.get(0).getRootElement()).getProject()));
		if (fEventOrderFlag) {
			eventOrder.refresh(models, model, commonParent, null);
			boolean disableEventOrder = true;
			// Event order is enabled only for a view component whose type can place layout
			// components and that has more than one ordered event. For example, one event leaves
			// it disabled and two events enable it.
			if (model instanceof IViewComponent) {
				ITopPluginType<?, ?, ?> unitType = UnitHelper.getTopPluginType(
						model, componentsProjectType);
				disableEventOrder = !(unitType instanceof IComponentType && ((IComponentType) unitType)
						.canPlaceLayoutComponent());
			}
			if (disableEventOrder) {
				eventOrder.setEnabled(false);
			} else {
				eventOrder.setEnabled(WebModelHelper.getOrderedEventList(
						(IViewComponent) model, componentsProjectType).size() > 1);
			}
		}
		if (fCustomDescriptorItemFlag) {
			customDescriptorItem.refresh(models, model, commonParent, null);
		}
		// In a non-editable project, both extra items are made non-editable; in an editable
		// project only the custom descriptor is adjusted.
		if (!isEditableProject) {
			if (fEventOrderFlag) {
				eventOrder.setEditable(false);
			}
			if (fCustomDescriptorItemFlag) {
				customDescriptorItem.setEditable(false);
			}
		} else {
			if (fCustomDescriptorItemFlag) {
				IGenericModuleDefinition<?> parentModuleDefinition = WebModelHelper
						.getAncestorOrSelfGenericModuleDefinition(model);
				// The custom descriptor is editable only for a non-null model that is not inside a
				// content or hybrid module definition, and it is enabled under the same condition.
				boolean editable = model != null
						&& !(parentModuleDefinition instanceof IContentModuleDefinition)
						&& !(parentModuleDefinition instanceof IHybridModuleDefinition);
				customDescriptorItem.setEditable(editable);
				customDescriptorItem.setEnabled(model != null && editable);
			}
		}
		// Plug-in properties are refreshed last and keep their own enabled and read-only rules.
		refreshPluginProperties(models, model, commonParent, isEditableProject);
	}

	@Override
	public List<IPropertyItem> getPropertyItems(List<IMFElement> models) {
		// The returned order is the id item, then the name item and plug-in items from the
		// superclass, then event order and custom descriptor when their flags are set.
		List<IPropertyItem> propItems = new ArrayList<IPropertyItem>();
		propItems.add(idItem);
		propItems.addAll(super.getPropertyItems(models));
		if (fEventOrderFlag) {
			propItems.add(eventOrder);
		}
		if (fCustomDescriptorItemFlag) {
			propItems.add(customDescriptorItem);
		}
		return propItems;
	}

}
