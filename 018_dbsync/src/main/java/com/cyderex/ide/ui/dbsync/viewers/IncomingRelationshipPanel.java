/*
 * Shows an incoming relationship with the cardinalities read from its roles. The left form holds
 * the identifier, the editable name, the source and target classes, and the role names with their
 * cardinalities. The right form holds the source and target tables and a join-column table.
 * fillItems refreshes everything from one Relationship, resolving ids that start with "#" within
 * the relationship and other ids through db. Only role2's join columns are listed, each against
 * the target table.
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

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;

public class IncomingRelationshipPanel extends ElementPanel<Relationship> {

  public IncomingRelationshipPanel(SynchronizationPage page,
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

	private Text sourceTable;

  private Text targetTable;

	private Table joinColumnTable;

	protected void createLeftFormItems(Composite form) {
		idText = createTextField("Identifier", form).second;
		// The name and both role names are editable under the property keys passed here. nameText
		// is also handed to headerListener.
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
    sourceTable = createTextField("Source Table", form).second;
    targetTable = createTextField("Target Table", form).second;
		createSection(form,"Column Constraints");
		joinColumnTable = createTable(form,new String[]{"Local Column", "Referenced Table", "Referenced Column"});
	}

	protected void fillItems(Relationship rel) {
		idText.setText(rel.getId());
		nameText.setText(rel.getModelName());
		String sourceId = rel.getSourceEntityId();
		// An id starting with "#" gives an Entity from rel.getNodeById and its model name; any
		// other id gives db's @name value. The id is then appended in brackets, e.g. "Order
		// [#e3]".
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
		RelationshipRole role1 = rel.getRole1();
		RelationshipRole role2 = rel.getRole2();
		role1Name.setText(role1.getModelName());
		role2Name.setText(role2.getModelName());
		// Each cardinality's text comes from the value field of the role's getCardinality(), not
		// from a fixed string.
		role1Card.setText(role1.getCardinality().value);
		role2Card.setText(role2.getCardinality().value);
		// The Source Table field shows rel.getQualifiedTable(), while the Target Table field shows
		// the plain getTargetTable().
		sourceTable.setText(rel.getQualifiedTable());
		targetTable.setText(rel.getTargetTable());
		// Rows are cleared before refilling so columns from the previous relationship do not
		// remain.
		joinColumnTable.removeAll();
			// Only role2's join columns are listed. Sorting a copy leaves the role's own list
			// untouched, and every row names the target table as its referenced table.
			List<JoinColumn> jcs = new ArrayList<JoinColumn>(role2.getJoinColumns());
			Collections.sort(jcs, JOIN_COLUMN_COMPARATOR);
			for (JoinColumn jc : jcs) {
				TableItem item = new TableItem(joinColumnTable,SWT.NONE);
				item.setText(0, jc.getColumnName());
        item.setText(1,rel.getTargetTable());
				String attributeId = jc.getAttributeId();
				String refColumn = "";
				// For an id starting with "#", the referenced column is read from the
				// relationship's Attribute node. For any other id it is db's @db:column value, or
				// "???" when db has no such element.
				if (attributeId.startsWith("#")) {
					refColumn = ((Attribute)rel.getNodeById(attributeId)).getColumn(); 
				}
				else {
					IMFElement elem = db.getElementById(attributeId);
					refColumn = elem != null ? elem.valueOf("@db:column") : "???";
				}
				item.setText(2, refColumn);
			}
	}

}
