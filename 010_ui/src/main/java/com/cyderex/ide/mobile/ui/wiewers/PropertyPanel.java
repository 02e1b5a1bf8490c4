/*
 * Shows a property's name and value on both sides and marks the left value when the mobile model
 * holds a different value for the same id.
 */
package com.cyderex.ide.mobile.ui.wiewers;

import com.cyderex.ide.mobile.ui.model.Property;
import com.cyderex.ide.mobile.ui.wizard.SynchronizationPage;
import com.cyderex.ide.mobile.ui.wizard.WizardContext;
import com.cyderex.ide.model.IProperty;

import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Text;

public class PropertyPanel extends ElementPanel<Property> {

	private Text mobileName;
	private Text valueValue;

	private Text serverName;
	private Text serverValue;

	public PropertyPanel(SynchronizationPage page, Composite parent, WizardContext context) {
		super(page, parent, context);
	}

	@Override
	protected void createLeftFormItems(Composite form) {
		mobileName = createTextField("Name", form).second;
		valueValue = createTextField("Value", form).second;
	}

	@Override
	protected void createRightFormItems(Composite form) {
		serverName = createTextField("Name", form).second;
		serverValue = createTextField("Value", form).second;
	}

	@Override
	protected String getLeftText(Property element) {
		return "Property " + element.getName();
	}

	@Override
	protected String getRighText(Property element) {
		return "Property " + element.getName();
	}

	@Override
	protected void fillItems(Property property) {
		// Both sides start with the property's own name and value.
		mobileName.setText(property.getName());
		valueValue.setText(property.getValue());
		serverName.setText(property.getName());
		serverValue.setText(property.getValue());
		// When the mobile element exists and its "@value" differs, the left field shows "mobile ->
		// property", for example "10 -> 20", and is marked dirty. Otherwise the highlight is
		// cleared, which also resets it after a previously shown property.
		IProperty prop = (IProperty)getSyncModel().getMobileElementById(property.getId());
		if (prop!=null && !prop.valueOf("@value").equals(property.getValue())){
			valueValue.setText(prop.valueOf("@value") + " -> " + property.getValue());
			setDirty(valueValue,true);
		}else{
			setDirty(valueValue,false);
		}
		
	}
	

}
