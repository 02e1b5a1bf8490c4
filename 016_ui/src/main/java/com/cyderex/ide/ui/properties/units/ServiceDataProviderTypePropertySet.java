/*
 * Shows an id field and a text field labelled Type above the plugin-defined property controls for
 * a service data provider type. Controls are built once in the constructor and refreshed together
 * for each new selection. getPropertyItems reports them in display order.
 */
package com.cyderex.ide.ui.properties.units;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.ui.properties.IPropertyItem;
import com.cyderex.commons.mf.ui.properties.IdPropertyItem;
import com.cyderex.commons.mf.ui.properties.TextFieldPropertyItem;
import com.cyderex.ide.ui.properties.ServiceDataProviderPropertySection;
import com.cyderex.ide.units.core.IServiceDataProviderType;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.widgets.Composite;

public final class ServiceDataProviderTypePropertySet
		extends
			AbstractPluginComponentTypePropertySet<IServiceDataProviderType<?, ?, ?>> {

	private IdPropertyItem idItem;
	private TextFieldPropertyItem typeItem;


	public ServiceDataProviderTypePropertySet(IServiceDataProviderType<?, ?, ?> type,
			Composite parent, ServiceDataProviderPropertySection propSection) {
		super(type, parent, propSection);
		// Runs only after the superclass constructor has stored the holder, composite and section
		// that createPropertyControls reads; until then idItem and typeItem are null.
		createPropertyControls();
	}

	private void createPropertyControls() {
		// The same external editor count goes to every item built here. Creation order is display
		// order in the SWT composite: id, then type, then plugin properties, then the controls
		// below them.
		int externalEditorsCount = PluginPropertyItemFactory
				.getMaxExternalEditorsCount(getPropertyHolder());

		idItem = createIdPropertyItem(externalEditorsCount);
		idItem.createControls(getComposite(), getPropertySection());

		typeItem = new TextFieldPropertyItem("type", "Type", true,
				externalEditorsCount);
		typeItem.createControls(getComposite(), getPropertySection());

		createPluginPropertyControls(externalEditorsCount);

		createPluginPropertyBelowControls(externalEditorsCount);
	}

	@Override
	public void refresh(List<IMFElement> models, IMFElement model,
			IMFElement commonParent, boolean isEditableProject) {
		// The id and type items get null as their last argument; isEditableProject reaches only
		// the plugin properties.
		idItem.refresh(models, model, commonParent, null);
		typeItem.refresh(models, model, commonParent, null);

		refreshPluginProperties(models, model, commonParent, isEditableProject);
	}

	@Override
	public List<IPropertyItem> getPropertyItems(List<IMFElement> models) {
		// Each call builds a new list with id and type first, followed by the superclass's items
		// for the models.
		List<IPropertyItem> propItem = new ArrayList<IPropertyItem>();
		propItem.add(idItem);
		propItem.add(typeItem);
		propItem.addAll(super.getPropertyItems(models));
		return propItem;
	}

}
