/*
 * Shows one property. The left column holds its name and value, and the right column holds a
 * five-line text area with that property's XSD annotation element. fillItems compares the value
 * with the matching model property before writing into the fields.
 */
package com.cyderex.ide.xsd.ui.wiewers;

import com.cyderex.ide.model.IProperty;
import com.cyderex.ide.xsd.ui.model.Property;
import com.cyderex.ide.xsd.ui.model.XsdSyncModel;
import com.cyderex.ide.xsd.ui.wizard.SynchronizationPage;
import com.cyderex.lib.apache.ws.commons.schema.XmlSchemaAnnotation;
import com.cyderex.xsd.XsdAnnotations;

import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Text;
import org.w3c.dom.Element;

public class PropertyPanel extends ElementPanel<Property> {
	private Text nameText, valueText, annotationText;

	public PropertyPanel(SynchronizationPage page, Composite parent,
			XsdSyncModel syncModel) {
		super(page, parent, syncModel);
	}

	@Override
	protected void createLeftFormItems(Composite form) {
		nameText = createTextField("Name", form).second;
		valueText = createTextField("Value", form).second;
	}

	@Override
	protected void createRightFormItems(Composite form) {
		annotationText = createTextArea(form, 5);
	}

	@Override
	protected String getLeftText(Property prop) {
		return "Property " + prop.getName();
	}

	@Override
	protected String getRighText(Property prop) {
		return "Annotation " + prop.getName();
	}

	@Override
	protected void fillItems(Property prop) {
		nameText.setText(prop.getName());
		valueText.setText(prop.getValue());
		IProperty modelProp = (IProperty) syncModel
				.getWebMLElementById(prop.getId());
		// If the model already has this property with another value, the field shows both, so
		// model "10" and incoming "20" give "10 -> 20", and the field is marked dirty. Otherwise
		// the dirty mark is cleared so it does not carry over from the previous property.
		if (modelProp != null && !modelProp.valueOf("@value").equals(prop.getValue())) {
			valueText.setText(modelProp.valueOf("@value") + " -> "
					+ prop.getValue());
			setDirty(valueText, true);
		} else {
			setDirty(valueText, false);
		}
		// The annotation comes from the parent's schema object, and the property's own element is
		// picked out of it by property name.
		XmlSchemaAnnotation annotation = XsdAnnotations
				.getAnnotation(prop.getParent().getXmlSchemaObject());
		Element annotationElement = XsdAnnotations.getPropertyElement(
				prop.getName(), annotation);
		annotationText.setText(XsdAnnotations.toString(annotationElement));
	}
}
