/*
 * Shows an id field above the plugin-defined property controls for a sub-plugin type, like
 * ServiceDataProviderTypePropertySet but without a type field.
 */
package com.cyderex.ide.ui.properties.units;

import com.google.common.collect.Lists;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.ui.properties.IPropertyItem;
import com.cyderex.commons.mf.ui.properties.IdPropertyItem;
import com.cyderex.ide.units.core.ISubPluginType;

import java.util.List;

import org.eclipse.swt.widgets.Composite;

final class SubComponentTypePropertySet
		extends
			AbstractPluginComponentTypePropertySet<ISubPluginType<?, ?, ?, ?>> {

	private IdPropertyItem idItem;


	public SubComponentTypePropertySet(ISubPluginType<?, ?, ?, ?> propertyHolder, Composite parent, SubComponentPropertySection propSection) {
		super(propertyHolder, parent, propSection);
		// Built after the superclass has stored the holder, composite and section, so idItem is
		// set before any refresh.
		createPropertyControls();
	}

	private void createPropertyControls() {
		// The same external editor count goes to the id item and to the plugin property rows,
		// which are created in display order.
		int externalEditorsCount = PluginPropertyItemFactory
				.getMaxExternalEditorsCount(getPropertyHolder());

		idItem = createIdPropertyItem(externalEditorsCount);
		idItem.createControls(getComposite(), getPropertySection());

		createPluginPropertyControls(externalEditorsCount);

		createPluginPropertyBelowControls(externalEditorsCount);
	}

	@Override
	public void refresh(List<IMFElement> models, IMFElement model,
			IMFElement commonParent, boolean isEditableProject) {
		// The id item gets null as its last argument; isEditableProject reaches only the plugin
		// properties.
		idItem.refresh(models, model, commonParent, null);

		refreshPluginProperties(models, model, commonParent, isEditableProject);
	}

	@Override
	public List<IPropertyItem> getPropertyItems(List<IMFElement> models) {
		// Each call builds a new list with the id item first, followed by the superclass's items.
		List<IPropertyItem> propItem = Lists.newArrayList();
		propItem.add(idItem);
		propItem.addAll(super.getPropertyItems(models));
		return propItem;
	}

}
