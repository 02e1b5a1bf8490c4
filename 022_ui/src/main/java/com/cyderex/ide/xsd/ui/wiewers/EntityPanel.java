/*
 * Shows an entity node in the synchronization wizard. The left pane lists identifier, package,
 * name, the properties table and the super class. The right pane lists the XSD resource, source
 * URI, namespace, node path, node type and annotation. fillItems compares each property and
 * resolves the super class reference against elements held by the sync model. Two private helpers
 * derive the namespace and node path from the entity's schema object path.
 */
package com.cyderex.ide.xsd.ui.wiewers;

import com.cyderex.commons.base.Strings2;
import com.cyderex.commons.startup.commons.Pair;
import com.cyderex.ide.model.IDomainClass;
import com.cyderex.ide.model.IProperty;
import com.cyderex.ide.xsd.ui.XsdImages;
import com.cyderex.ide.xsd.ui.model.Entity;
import com.cyderex.ide.xsd.ui.model.EntityPackage;
import com.cyderex.ide.xsd.ui.model.Generalization;
import com.cyderex.ide.xsd.ui.model.Property;
import com.cyderex.ide.xsd.ui.model.XsdSyncModel;
import com.cyderex.ide.xsd.ui.wizard.SynchronizationPage;
import com.cyderex.lib.apache.ws.commons.schema.XmlSchemaAnnotation;
import com.cyderex.lib.apache.ws.commons.schema.XmlSchemaObject;
import com.cyderex.xsd.XsdAnnotations;
import com.cyderex.xsd.mapping.XsdObjectType;

import java.util.List;

import javax.xml.namespace.QName;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.forms.widgets.Section;

public class EntityPanel extends ElementPanel<Entity> {

	private Text idText;
	private Text nameText;
	private Text packageText;
	private Text superEntityText;
	private Label superEntityLabel;
	
	private Text resourceText;
	private Text resourceUriText;
	private Text namespaceText;
	private Text nodePathText;
	private Text nodeTypeText;
	private Text xsdAnnotation;

	private Section propertiesSection;
	private Section annotationSection;

	private Table propertiesTable;
	
	public EntityPanel(SynchronizationPage page, Composite parent, XsdSyncModel syncModel) {
		super(page, parent, syncModel);
	}

	protected void createLeftFormItems(Composite form) {
		idText = createTextField("Identifier", form).second;
		packageText = createTextField("Package", form).second;
		nameText = createTextField("Name", form).second;
		propertiesSection = createSection(form, "Properties");
		propertiesTable = createPropertySection(form);
		// The super class row is created after the properties table, so it sits below it; its
		// label is kept so the whole row can be hidden.
		Pair<Label, Text> p = createTextField("Super Class", form);
		superEntityLabel = p.first;
		superEntityText = p.second;
	}

	protected void createRightFormItems(Composite form) {
		resourceText = createTextField("XSD Resource", form).second;
		resourceUriText = createTextField("XSD Source URI", form).second;
		namespaceText = createTextField("Namespace URI", form).second;
		nodePathText = createTextField("Node", form).second;
		nodeTypeText = createTextField("Node Type", form).second;
		annotationSection = createSection(form, "XSD Annotation");
		xsdAnnotation = createTextArea(form, 5);
	}

	protected void fillItems(Entity entity) {
		// The package name comes from the parent only when that parent is an entity package;
		// otherwise the field is blanked.
		if (entity.getParent() instanceof EntityPackage) {
			packageText.setText(((EntityPackage)entity.getParent()).getPackageName());
		} else {
			packageText.setText("");
		}
		idText.setText(entity.getId());
		nameText.setText(entity.getName());
		
		propertiesSection.setVisible(!entity.getProperties().isEmpty());
		propertiesTable.setVisible(!entity.getProperties().isEmpty());
		// Rows from the previous entity are cleared. Only properties with no operation get a row:
		// shown as "old -> new" with the in-out arrow when the model's current @value differs,
		// otherwise with the plain in arrow.
		propertiesTable.removeAll();
		if (!entity.getProperties().isEmpty()) {
			for (Property prop : entity.getProperties()) {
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

		Generalization gen = entity.getGeneralization();
		if (gen != null) {
			String superEntityId = gen.getSuperDomainClassId();
			// ids starting with "#" are looked up among the sync model nodes, others among the model elements
			if (superEntityId.startsWith("#")) {
				Entity superEntity = (Entity) syncModel.getNodeById(superEntityId);
				// Shown as name, two spaces, then the id in brackets, e.g. "Order  [#e1]".
				superEntityText.setText(superEntity.getName() + "  [" + superEntity.getId() + "]");
			} else {
				IDomainClass superEntity = (IDomainClass) syncModel.getWebMLElementById(superEntityId);
				superEntityText.setText(superEntity.valueOf("@name") + "  [" + superEntity.valueOf("@id") + "]");
			}
		}
		// Without a generalization the super class label and field are hidden.
		superEntityLabel.setVisible(gen != null);
		superEntityText.setVisible(gen != null);

        XmlSchemaObject obj = entity.getXmlSchemaObject();
		// The resource is shown as the provider's name followed by its id in brackets.
		resourceText.setText(entity.getXsdProvider().valueOf("@name") + "[" + entity.getXsdProvider().valueOf("@id") + "]");
		resourceUriText.setText(Strings2.defaultIfEmpty(entity.getXmlSchema().getSourceURI(), ""));
		namespaceText.setText(getQName(entity));
		nodePathText.setText(getPath(entity));
		XsdObjectType objType = XsdObjectType.get(obj);
		nodeTypeText.setText(objType != null ? objType.name : "");
		XmlSchemaAnnotation annotation = XsdAnnotations.getAnnotation(obj);
		annotationSection.setVisible(annotation != null);
		xsdAnnotation.setVisible(annotation != null);
		xsdAnnotation.setText(XsdAnnotations.toString(annotation));
	}
	
	/**
	 * Scans the schema object path from its last entry back to its first and returns the first
	 * non-blank namespace, so the innermost node with a namespace wins. E.g. entries with
	 * namespaces "urn:a", "" and "" give "urn:a". A null or empty path gives an empty string.
	 */
	private String getQName(Entity entity) {
		List<QName> qNames = entity.getXmlSchemaObjectPath();
		if (qNames != null && !qNames.isEmpty()) {
			for (int i = qNames.size(); i > 0; --i) {
				String ns = Strings2.defaultIfEmpty(qNames.get(i - 1).getNamespaceURI(), "");
				if (!Strings2.isBlank(ns)) {
					return ns;
				}
			}
			return "";
		} else {
			return "";
		}
	}

	/**
	 * Joins the local parts of the path with "/", then drops the leading slash: entries "order"
	 * and "item" give "order/item". A null or empty path gives an empty string.
	 */
	private String getPath(Entity entity) {
		List<QName> qNames = entity.getXmlSchemaObjectPath();
		if (qNames != null && !qNames.isEmpty()) {
			StringBuilder sb = new StringBuilder();
			for (QName qName : qNames) {
				sb.append("/").append(qName.getLocalPart());					
			}
			return sb.substring(1);
		} else {
			return "";
		}
	}

}
