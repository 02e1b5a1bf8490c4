/*
 * Shows an incoming relationship whose two role cardinalities are both displayed as "N". The left
 * form holds the identifier, the editable name, the source and target classes, and the role names.
 * The right form holds the schema, the bridge table, the two end tables and a join-column table.
 * fillItems refreshes every widget from one Relationship, resolving ids that start with "#" inside
 * the sync model and all other ids through db. The join-column table lists role1's columns against
 * the source table, then role2's columns against the target table.
 */
package com.cyderex.ide.ui.dbsync.viewers;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.ide.ui.dbsync.model.Attribute;
import com.cyderex.ide.ui.dbsync.model.DBSyncModel;
import com.cyderex.ide.ui.dbsync.model.Entity;
import com.cyderex.ide.ui.dbsync.model.JoinColumn;
import com.cyderex.ide.ui.dbsync.model.Relationship;
import com.cyderex.ide.ui.dbsync.model.RelationshipRole;
import com.cyderex.ide.ui.dbsync.wizards.SynchronizationPage;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;

public class IncomingNNRelationshipPanel extends ElementPanel<Relationship> {

  public IncomingNNRelationshipPanel(SynchronizationPage page,
      Composite parent, DBSyncModel syncModel) {
    super(page, parent, syncModel);
  }

	private Text idText;

	private Text nameText;

	private Text sourceEntity;

	private Text targetEntity;

	private Text role1Name;
	
	private Text role2Name;
	
	private Text role1Card;

	private Text role2Card;

	private Text schemaText;

	private Text tableText;

	private Text sourceTable;

  private Text targetTable;

	private Table joinColumnsTable;

	protected void createLeftFormItems(Composite form) {
		idText = createTextField("Identifier", form).second;
		// The name and the two role names are the only editable fields, keyed by "modelName",
		// "role1.modelName" and "role2.modelName". The name field is also handed to
		// headerListener.
		nameText = createEditableTextField("modelName", "Name", form).second;
		headerListener.startListening(nameText);
		sourceEntity = createTextField("Source Class", form).second;
		targetEntity = createTextField("Target Class", form).second;
		createSection(form, "Association Roles");
		role1Name = createEditableTextField("role1.modelName", "Role1 Name", form).second;
		role1Card = createTextField("Role1 Cardinality", form).second;
		role2Name = createEditableTextField("role2.modelName", "Role2 Name", form).second;
		role2Card = createTextField("Role2 Cardinality", form).second;
	}

	protected void createRightFormItems(Composite form) {
  	schemaText = createTextField("Schema", form).second;
  	tableText = createTextField("Bridge Table", form).second;
    sourceTable = createTextField("Source Table", form).second;
    targetTable = createTextField("Target Table", form).second;
		createSection(form,"Column Constraints");
		joinColumnsTable = createTable(form,new String[]{"Local Column", "Referenced Table", "Referenced Column"});
	}

	protected void fillItems(Relationship rel) {
		idText.setText(rel.getId());
		nameText.setText(rel.getModelName());
		RelationshipRole role1 = rel.getRole1();
    RelationshipRole role2 = rel.getRole2();
		role1Name.setText(role1.getModelName());
		role2Name.setText(role2.getModelName());
		// Cardinality is not read from the roles; both sides are set to "N" on every fill.
		role1Card.setText("N");
		role2Card.setText("N");
    // A null schema is shown as an empty string, because SWT's Text.setText rejects null.
    schemaText.setText(StringUtils.defaultString(rel.getSchema()));
    tableText.setText(rel.getTable());
		sourceTable.setText(rel.getSourceTable());
    targetTable.setText(rel.getTargetTable());
		String sourceId = rel.getSourceEntityId();
		// An id starting with "#" is resolved through rel.getNodeById and shown with that Entity's
		// model name; any other id is looked up in db and shown with its @name value. In both
		// cases the id follows in brackets, so the name Order with id #e3 gives "Order   [#e3]".
		if (sourceId.startsWith("#")) {
			Entity source = (Entity) rel.getNodeById(sourceId);
			sourceEntity.setText(source.getModelName() + "   [" + sourceId + "]");
		} else {
			sourceEntity.setText(db.getElementById(sourceId).valueOf("@name")
					+ "   [" + sourceId + "]");
		}
		String targetId = rel.getTargetEntityId();
		if (targetId.startsWith("#")) {
			Entity target = (Entity) rel.getNodeById(targetId);
			targetEntity.setText(target.getModelName() + "   [" + targetId + "]");
		} else {
			targetEntity.setText(db.getElementById(targetId).valueOf("@name")
					+ "   [" + targetId + "]");
		}
		// Clearing the table first stops rows from the previously shown relationship from piling
		// up.
		joinColumnsTable.removeAll();
		// Sorting a copy leaves the role's own join-column list in its original order. Role1's
		// rows come first, and each one names the source table as its referenced table.
		List<JoinColumn> jcs = new ArrayList<JoinColumn>(role1.getJoinColumns());
		Collections.sort(jcs, JOIN_COLUMN_COMPARATOR);
		for (JoinColumn jc : jcs) {
			addItem(rel.getSourceTable(),jc);
		}
		// Role2's rows follow, each naming the target table as its referenced table.
		jcs = new ArrayList<JoinColumn>(role2.getJoinColumns());
		Collections.sort(jcs, JOIN_COLUMN_COMPARATOR);
		for (JoinColumn jc : jcs) {
			addItem(rel.getTargetTable(),jc);
		}
	}

	/**
	 * Adds one row holding the local column, the given referenced table, and the referenced column
	 * resolved from the join column's attribute id.
	 */
	private void addItem(String refTable, JoinColumn jc) {
		TableItem item = new TableItem(joinColumnsTable,SWT.NONE);
		item.setText(0, jc.getColumnName());
    item.setText(1,refTable);
		String attributeId = jc.getAttributeId();
		String refColumn = "";
		// An id starting with "#" is resolved within the panel's current element via getElement(),
		// not the rel passed to fillItems. Other ids go through db, and a missing element shows
		// "???" in place of a column name.
		if (attributeId.startsWith("#")) {
			refColumn = ((Attribute)getElement().getNodeById(attributeId)).getColumn(); 
		}
		else {
			IMFElement elem = db.getElementById(attributeId);
			refColumn = elem != null ? elem.valueOf("@db:column") : "???";
		}
		item.setText(2, refColumn);
	}

}
