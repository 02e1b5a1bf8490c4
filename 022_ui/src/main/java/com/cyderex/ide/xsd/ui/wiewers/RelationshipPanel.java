/*
 * Shows the details of one relationship between classes. The left column lists the identifier, the
 * name, both end classes, both roles with their cardinalities, and a table of properties. The
 * right column lists the XSD resource, source URI, element path, node type and XSD annotation.
 * fillItems reuses the same widgets for every relationship shown, so on each call it resets the
 * dirty marks, the table rows and the section visibility.
 */
package com.cyderex.ide.xsd.ui.wiewers;

import com.cyderex.commons.base.Strings2;
import com.cyderex.ide.model.IAssociation;
import com.cyderex.ide.model.IProperty;
import com.cyderex.ide.xsd.ui.Status;
import com.cyderex.ide.xsd.ui.XsdImages;
import com.cyderex.ide.xsd.ui.model.Entity;
import com.cyderex.ide.xsd.ui.model.Property;
import com.cyderex.ide.xsd.ui.model.Relationship;
import com.cyderex.ide.xsd.ui.model.RelationshipRole;
import com.cyderex.ide.xsd.ui.model.XsdSyncModel;
import com.cyderex.ide.xsd.ui.wizard.SynchronizationPage;
import com.cyderex.lib.apache.ws.commons.schema.XmlSchemaAnnotation;
import com.cyderex.lib.apache.ws.commons.schema.XmlSchemaObject;
import com.cyderex.xsd.XsdAnnotations;
import com.cyderex.xsd.mapping.XsdMapping;
import com.cyderex.xsd.mapping.XsdObjectType;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.forms.widgets.Section;

public class RelationshipPanel extends ElementPanel<Relationship> {
	private Text idText, nameText, sourceEntity, targetEntity, role1Name,
			role2Name, role1Card, role2Card, resourceText, resourceUriText,
			mappingNameText, nodeTypeText, xsdAnnotation;
	private Section propertiesSection, annotationSection;
	private Table propertiesTable;

	public RelationshipPanel(SynchronizationPage page, Composite parent,
			XsdSyncModel syncModel) {
		super(page, parent, syncModel);
	}

	@Override
	protected void createLeftFormItems(Composite form) {
		idText = createTextField("Identifier", form).second;
		nameText = createTextField("Name", form).second;
		sourceEntity = createTextField("Source Class", form)
				.second;
		targetEntity = createTextField("Target Class", form)
				.second;
		role1Name = createTextField("Role1 Name", form).second;
		role1Card = createTextField("Role1 Cardinality", form)
				.second;
		role2Name = createTextField("Role2 Name", form).second;
		role2Card = createTextField("Role2 Cardinality", form)
				.second;
		// The section header and table are kept in fields so fillItems can hide both when a
		// relationship has no properties.
		propertiesSection = createSection(form, "Properties");
		propertiesTable = createPropertySection(form);
	}

	@Override
	protected void createRightFormItems(Composite form) {
		resourceText = createTextField("XSD Resource", form)
				.second;
		resourceUriText = createTextField("XSD Source URI",
				form).second;
		mappingNameText = createTextField("Element Path", form)
				.second;
		nodeTypeText = createTextField("Node Type", form)
				.second;
		annotationSection = createSection(form, "XSD Annotation");
		xsdAnnotation = createTextArea(form, 5);
	}

	@Override
	protected void fillItems(Relationship rel) {
		idText.setText(rel.getId());
		nameText.setText(rel.getName());
		String sourceId = rel.getSourceDomainClassId();
		// An id starting with "#" names an entity, resolved through the relationship's own
		// getNodeById. Other ids are looked up with getWebMLElementById and shown by their name
		// attribute. Either way the label is the name, three spaces, then the id in brackets.
		if (sourceId.startsWith("#")) {
			Entity source = (Entity) rel.getNodeById(sourceId);
			sourceEntity.setText(source.getName() + "   [" + sourceId + "]");
		} else {
			sourceEntity.setText(syncModel.getWebMLElementById(sourceId)
					.valueOf("@name") + "   [" + sourceId + "]");
		}
		String targetId = rel.getTargetDomainClassId();
		if (targetId.startsWith("#")) {
			Entity target = (Entity) rel.getNodeById(targetId);
			targetEntity.setText(target.getName() + "   [" + targetId + "]");
		} else {
			targetEntity.setText(syncModel.getWebMLElementById(targetId)
					.valueOf("@name") + "   [" + targetId + "]");
		}
		RelationshipRole role1 = rel.getRole1();
		RelationshipRole role2 = rel.getRole2();
		role1Name.setText(role1.getName());
		role2Name.setText(role2.getName());
		role1Card.setText(role1.getCardinality().value);
		role2Card.setText(role2.getCardinality().value);
		// This is cleared first so a change mark from a previously shown relationship does not
		// remain.
		setDirty(role1Card, false);
		// Only INOUT relationships are compared with the model. If the model's first role has a
		// recognised max cardinality that differs from the incoming one, the field shows "old ->
		// new" and is marked dirty. A missing model association or an unknown cardinality leaves
		// the field plain.
		if (rel.getStatus() == Status.INOUT) {
			IAssociation modelRel = (IAssociation) syncModel
					.getWebMLElementById(rel.getId());
			if (modelRel != null) {
				RelationshipRole.Cardinality maxCardFound = RelationshipRole.Cardinality.get(modelRel.valueOf("AssociationRole1/@maxCard"));
				if (maxCardFound != null && maxCardFound != role1.getCardinality()) {
					role1Card.setText(maxCardFound.value + " -> " + role1.getCardinality().value);
					setDirty(role1Card, true);
				}
			}
		}
		propertiesSection.setVisible(!rel.getProperties().isEmpty());
		propertiesTable.setVisible(!rel.getProperties().isEmpty());
		// Rows from the previously shown relationship are removed before the table is refilled.
		propertiesTable.removeAll();
		if (!rel.getProperties().isEmpty()) {
			for (Property prop : rel.getProperties()) {
				// Properties that carry an operation are not listed. A listed value that differs
				// from the model's shows as "old -> new" with the INOUT arrow icon; otherwise the
				// row gets the IN arrow icon.
				if (prop.getOperation() == null) {
					TableItem item = new TableItem(propertiesTable, SWT.NONE);
					item.setText(0, prop.getName());
					item.setText(1, prop.getValue());
					IProperty modelProp = (IProperty) syncModel
							.getWebMLElementById(prop.getId());
					if (modelProp != null && !modelProp.valueOf("@value").equals(prop.getValue())) {
						item.setText(1, modelProp.valueOf("@value")
								+ " -> " + prop.getValue());
						item.setImage(0,
								XsdImages.get(XsdImages.Key.INOUT_ARROW_OVR));
					} else {
						item.setImage(0,
								XsdImages.get(XsdImages.Key.IN_ARROW_OVR));
					}
				}
			}
		}
		XmlSchemaObject obj = rel.getXmlSchemaObject();
		resourceText.setText(rel.getXsdProvider().valueOf("@name") + "["
				+ rel.getXsdProvider().valueOf("@id") + "]");
		// The source URI falls back to empty text through defaultIfEmpty, because SWT setText
		// rejects null.
		resourceUriText.setText(Strings2.defaultIfEmpty(rel.getXmlSchema()
				.getSourceURI(), ""));
		mappingNameText.setText(XsdMapping.getRelationshipMappingName(rel
				.getXmlSchemaObjectPath()));
		XsdObjectType objType = XsdObjectType.get(obj);
		// The node type stays blank when the schema object maps to no XsdObjectType.
		nodeTypeText.setText(objType != null ? objType.name : "");

		XmlSchemaAnnotation annotation = XsdAnnotations.getAnnotation(obj);
		// The annotation section and its text area appear only when the schema object has an
		// annotation, but the text is set either way.
		annotationSection.setVisible(annotation != null);
		xsdAnnotation.setVisible(annotation != null);
		xsdAnnotation.setText(XsdAnnotations.toString(annotation));
	}
}
