/*
 * Shows the details of one attribute node in the synchronization wizard as read-only fields. The
 * left pane holds the model side: identifier, name, type, key flag and a properties table. The
 * right pane holds its XSD origin: resource, source URI, namespace, node name and type, XSD type
 * and annotation. The base class builds both panes through the two create hooks during
 * construction, and each setInput call refills every widget through fillItems, so the same widgets
 * are reused across selections.
 */
package com.cyderex.ide.xsd.ui.wiewers;

import com.cyderex.commons.base.Strings2;
import com.cyderex.ide.model.IProperty;
import com.cyderex.ide.model.IXsdProvider;
import com.cyderex.ide.xsd.ui.Status;
import com.cyderex.ide.xsd.ui.XsdImages;
import com.cyderex.ide.xsd.ui.model.Attribute;
import com.cyderex.ide.xsd.ui.model.Property;
import com.cyderex.ide.xsd.ui.model.XsdSyncModel;
import com.cyderex.ide.xsd.ui.wizard.SynchronizationPage;
import com.cyderex.lib.apache.ws.commons.schema.XmlSchemaAnnotation;
import com.cyderex.lib.apache.ws.commons.schema.XmlSchemaObject;
import com.cyderex.lib.apache.ws.commons.schema.XmlSchemaSimpleType;
import com.cyderex.xsd.XsdAnnotations;
import com.cyderex.xsd.XsdBaseType;
import com.cyderex.xsd.XsdHelper;
import com.cyderex.xsd.mapping.XsdObjectType;

import javax.xml.namespace.QName;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.forms.widgets.Section;

public class AttributePanel extends ElementPanel<Attribute> {

	private Text idText;
	private Text nameText;
	private Text webmlTypeText;
	private Text xsdTypeText;
	private Button keyAttr;

	private Text providerText;
	private Text resourceUriText;
	private Text namespaceText;
	private Text nodeNameText;
	private Text nodeTypeText;
	private Text xsdAnnotation;

	private Section propertiesSection;
	private Section annotationSection;

	private Table propertiesTable;

	public AttributePanel(SynchronizationPage page, Composite parent, XsdSyncModel syncModel) {
		super(page, parent, syncModel);
	}

	protected void createLeftFormItems(Composite form) {
		idText = createTextField("Identifier", form).second;
		nameText = createTextField("Name", form).second;
		webmlTypeText = createTextField("Type", form).second;
		keyAttr = createCheckBox("Key Attribute", form);
		propertiesSection = createSection(form, "Properties");
		propertiesTable = createPropertySection(form);
	}

	protected void createRightFormItems(Composite form) {
		providerText = createTextField("XSD Resource", form).second;
		resourceUriText = createTextField("XSD Source URI", form).second;
		namespaceText = createTextField("Namespace URI", form).second;
		nodeNameText = createTextField("Node Name", form).second;
		nodeTypeText = createTextField("Node Type", form).second;
		xsdTypeText = createTextField("XSD Type", form).second;
		annotationSection = createSection(form, "XSD Annotation");
		xsdAnnotation = createTextArea(form, 5);
	}

	protected void fillItems(Attribute attribute) {
		idText.setText(attribute.getId());
		nameText.setText(attribute.getName());
		// For an INOUT attribute whose model element's current type differs from the incoming
		// type, the field shows "old -> new" and is highlighted; e.g. current "string" and
		// incoming "integer" give "string -> integer". In every other case it shows the incoming
		// type on the normal background.
		boolean webmlTypeTextUpdate = false;
		String webmlType = attribute.getWebmlType();
		if (attribute.getStatus() == Status.INOUT) {
			String currentType = syncModel.getWebMLElementById(attribute.getId()).valueOf("@type");
			if (!currentType.equals(attribute.getWebmlType())) {
				webmlType = currentType + " -> " + webmlType;
				webmlTypeTextUpdate = true;
			}
		}
		// The background is set on every fill, so a highlight left by an earlier attribute is
		// cleared.
		setDirty(webmlTypeText, webmlTypeTextUpdate);
		webmlTypeText.setText(webmlType);
		keyAttr.setSelection(attribute.isKey());

		// The section heading and the table are both hidden when the attribute has no properties.
		propertiesSection.setVisible(!attribute.getProperties().isEmpty());
		propertiesTable.setVisible(!attribute.getProperties().isEmpty());
		// Rows from the previous input are cleared before the table is refilled.
		propertiesTable.removeAll();
		if (!attribute.getProperties().isEmpty()) {
			for (Property prop : attribute.getProperties()) {
				// Only properties without an operation get a row. A value that differs from the
				// model's current @value is shown as "old -> new" with the in-out arrow; any other
				// row gets the plain in arrow.
				if (prop.getOperation() == null) {
					TableItem item = new TableItem(propertiesTable, SWT.NONE);
					item.setText(0, prop.getName());
					item.setText(1, prop.getValue());
					IProperty modelProp = (IProperty) syncModel.getWebMLElementById(prop.getId());
					if (modelProp != null && !modelProp.valueOf("@value").equals(prop.getValue())) {
						item.setText(1, modelProp.valueOf("@value") + " -> " + prop.getValue());
						item.setImage(0, XsdImages.get(XsdImages.Key.INOUT_ARROW_OVR));
					} else {
						item.setImage(0, XsdImages.get(XsdImages.Key.IN_ARROW_OVR));
					}
				}
			}
		}
		// A null XSD type means the attribute has no schema source, and the else branch blanks
		// every right-pane field and hides the annotation.
		if (attribute.getXsdType() != null) {
			XmlSchemaObject obj = attribute.getXmlSchemaObject();
			IXsdProvider xsdProvider = attribute.getXsdProvider();
			XsdObjectType objType = XsdObjectType.get(obj);
			QName qName = attribute.getXsdType().getQName();
			providerText.setText(xsdProvider.valueOf("@name") + "[" + xsdProvider.valueOf("@id") + "]");
			resourceUriText.setText(Strings2.defaultIfEmpty(attribute.getXmlSchema().getSourceURI(), ""));
			namespaceText.setText(qName != null ? Strings2.defaultIfEmpty(qName.getNamespaceURI(), "") : "");
			nodeNameText.setText(Strings2.defaultIfEmpty(XsdHelper.getName(obj), ""));
			nodeTypeText.setText(objType != null ? objType.name : "");
			// The type name is built in three steps. First comes prefix and local part, e.g. "xs"
			// and "date" give "xs:date", or the local part alone when the prefix is blank. If that
			// is empty, the XSD type's own name is used. If that is still blank for a simple type,
			// the name of its base type is used.
			String typeName = null;
			if (qName != null) {
				typeName = qName.getLocalPart();
				if (!Strings2.isBlank(qName.getPrefix())) {
					typeName = qName.getPrefix() + ':' + typeName;
				}
			}
			typeName = Strings2.defaultIfEmpty(typeName, attribute.getXsdType().getName());
			if (Strings2.isBlank(typeName) && attribute.getXsdType() instanceof XmlSchemaSimpleType) {
				typeName = XsdBaseType.get((XmlSchemaSimpleType) attribute.getXsdType(), null).name;
			}
			xsdTypeText.setText(Strings2.defaultIfEmpty(typeName, ""));
			// The annotation area and its section appear only when the schema object carries an
			// annotation.
			XmlSchemaAnnotation annotation = XsdAnnotations.getAnnotation(obj);
			annotationSection.setVisible(annotation != null);
			xsdAnnotation.setVisible(annotation != null);
			xsdAnnotation.setText(XsdAnnotations.toString(annotation));
		} else {
			providerText.setText("");
			resourceUriText.setText("");
			namespaceText.setText("");
			nodeNameText.setText("");
			nodeTypeText.setText("");
			xsdTypeText.setText("");
			annotationSection.setVisible(false);
			xsdAnnotation.setVisible(false);
		}
	}

}
