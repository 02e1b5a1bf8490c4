/*
 * Shows a relationship as a read-only form. The left form holds its id, model name and its two
 * classes. The right form holds the tables of both ends and the join columns of its primary role.
 * The create hooks build the widgets, and fillItems writes each element's values into them. Each
 * end's table is resolved in the same order: the class's own mapping if DBSyncHelper calls it
 * valid, otherwise the Entity node with that class id inside the relationship, otherwise empty
 * text.
 */
package com.cyderex.ide.ui.dbsync.viewers;

import com.cyderex.ide.model.IDomainClass;
import com.cyderex.ide.ui.dbsync.DBSyncHelper;
import com.cyderex.ide.ui.dbsync.model.DBSyncModel;
import com.cyderex.ide.ui.dbsync.model.Entity;
import com.cyderex.ide.ui.dbsync.model.JoinColumn;
import com.cyderex.ide.ui.dbsync.model.Relationship;
import com.cyderex.ide.ui.dbsync.wizards.SynchronizationPage;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;

public class OutgoingRelationshipPanel extends ElementPanel<Relationship> {

    private Text idText;

    private Text nameText;

    private Text sourceEntity;

    private Text targetEntity;

    private Text sourceTable;

    private Text targetTable;

    private Table joinColumnTable;

    public OutgoingRelationshipPanel(SynchronizationPage page, Composite parent, DBSyncModel syncModel) {
        super(page, parent, syncModel);
    }

    @Override
    protected void createLeftFormItems(Composite form) {
        idText = createTextField("Identifier", form).second;
        nameText = createTextField("Name", form).second;
        sourceEntity = createTextField("Source Class", form).second;
        targetEntity = createTextField("Target Class", form).second;
    }

    @Override
    protected void createRightFormItems(Composite form) {
        sourceTable = createTextField("Source Table", form).second;
        targetTable = createTextField("Target Table", form).second;
        createSection(form, "Association Constraints");
        joinColumnTable = createTable(form, new String[] { "Local Column", "Referenced Table", "Referenced Column" });
    }

    @Override
    protected void fillItems(Relationship rel) {
        // Source and target ids must resolve in db, since name and id are read from both without a
        // null check.
        IDomainClass source = (IDomainClass) db.getElementById(rel.getSourceEntityId());
        IDomainClass target = (IDomainClass) db.getElementById(rel.getTargetEntityId());
        this.idText.setText(rel.getId());
        this.nameText.setText(rel.getModelName());
        // The text is the name, two spaces, then the id in brackets, for example "Order  [c1]".
        this.sourceEntity.setText(source.valueOf("@name") + "  [" + source.valueOf("@id") + "]");
        this.targetEntity.setText(target.valueOf("@name") + "  [" + target.valueOf("@id") + "]");

        // These stay empty when neither the mapping nor the Entity node gives a table.
        String sourceTableName = "";
        String targetTableName = "";
        // A valid mapping wins; only otherwise is the relationship's own Entity node asked, and a
        // missing node leaves the empty string.
        if (DBSyncHelper.isMappingValid(source)) {
            sourceTableName = DBSyncHelper.getQualifiedTable(source, syncModel);
        } else {
            // This local Entity shadows the sourceEntity Text field; the field is not touched
            // here.
            Entity sourceEntity = (Entity) rel.getNodeById(source.valueOf("@id"));
            if (sourceEntity != null) {
                sourceTableName = sourceEntity.getQualifiedTable();
            }
        }
        // The target side follows the same order as the source side: mapping first, then the
        // Entity node, then empty.
        if (DBSyncHelper.isMappingValid(target)) {
            targetTableName = DBSyncHelper.getQualifiedTable(target, syncModel);
        } else {
            Entity targetEntity = (Entity) rel.getNodeById(target.valueOf("@id"));
            if (targetEntity != null) {
                targetTableName = targetEntity.getQualifiedTable();
            }
        }

        this.sourceTable.setText(sourceTableName);
        this.targetTable.setText(targetTableName);

        // Cleared first so that rows from the previously shown relationship do not remain.
        this.joinColumnTable.removeAll();
        // Only the primary role's join columns are listed, in their stored order.
        List<JoinColumn> joinColumns = new ArrayList<JoinColumn>(rel.getPrimaryRole().getJoinColumns());
        for (JoinColumn jc : joinColumns) {
            TableItem item = new TableItem(joinColumnTable, SWT.NONE);
            item.setText(0, jc.getColumnName());
            item.setText(1, jc.getReferencedQualifiedTableName());
            item.setText(2, jc.getReferencedColumnName());
        }
    }
}
