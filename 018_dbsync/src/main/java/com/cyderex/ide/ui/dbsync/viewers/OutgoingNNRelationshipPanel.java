/*
 * Shows a many-to-many relationship mapped to a bridge table. The left form holds the
 * relationship's id, its name and its two classes. The right form holds an editable schema and
 * bridge table, the tables of both ends, and the join columns of both roles. The create hooks
 * build the widgets and register the editable ones with headerListener. fillItems fills them for
 * each element and decides whether the mapping may be edited. Each end's table comes from the
 * class's own mapping when that mapping is valid, else from the matching Entity node in the
 * relationship, else it stays empty.
 */
package com.cyderex.ide.ui.dbsync.viewers;

import com.cyderex.ide.model.IDomainClass;
import com.cyderex.ide.ui.dbsync.DBSyncHelper;
import com.cyderex.ide.ui.dbsync.ModelValidator;
import com.cyderex.ide.ui.dbsync.model.DBSyncModel;
import com.cyderex.ide.ui.dbsync.model.Entity;
import com.cyderex.ide.ui.dbsync.model.JoinColumn;
import com.cyderex.ide.ui.dbsync.model.Relationship;
import com.cyderex.ide.ui.dbsync.wizards.SynchronizationPage;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;

public class OutgoingNNRelationshipPanel extends ElementPanel<Relationship>{
    private Text idText;
    private Text nameText;
    
    private Text sourceEntity;
    private Text targetEntity;
    
    private Text tableText;
    private Text sourceTable;
    private Text targetTable;
    
    private ComboHelper schemaCombo;

    private Table joinColumnTable;
    

    public OutgoingNNRelationshipPanel(SynchronizationPage page, Composite parent, DBSyncModel syncModel){
        super(page, parent, syncModel);
    }
    
    @Override
    protected void createLeftFormItems(Composite form){
        idText = createTextField("Identifier", form).second;
        nameText = createTextField("Name", form).second;
        sourceEntity = createTextField("Source Class", form).second;
        targetEntity = createTextField("Target Class", form).second;
    }
    @Override
    protected void createRightFormItems(Composite form){
        schemaCombo = createCombo("schema", "Schema", form).second;
        schemaCombo.setEditable(false);
        schemaCombo.setItems(getSchemas());
        // A single schema leaves no choice, so the combo is disabled and not listened to.
        if (getSchemas().length == 1) {
            schemaCombo.setEnabled(false);
        } else {
            headerListener.startListening(schemaCombo);
        }
        tableText = createEditableTextField("table", "Bridge Table", form).second;
        // The bridge table name is always listened to, whatever the schema count.
        headerListener.startListening(tableText);
        sourceTable = createTextField("Source Table", form).second;
        targetTable = createTextField("Target Table", form).second;
        
        createSection(form, "Association Constraints");
        joinColumnTable = createTable(form, new String[] { "Local Column", "Referenced Table", "Referenced Column"});
    }
    @Override
    protected void fillItems(Relationship rel){
        // Both ids must resolve in db, since name and id are read from the results without a null
        // check.
        IDomainClass source = (IDomainClass) db.getElementById(rel.getSourceEntityId());
        IDomainClass target = (IDomainClass) db.getElementById(rel.getTargetEntityId());
        this.idText.setText(rel.getId());
        this.nameText.setText(rel.getModelName());
        // The text is the name, two spaces, then the id in brackets: "Order  [c1]" for name Order
        // and id c1.
        this.sourceEntity.setText(source.valueOf("@name") + "  [" + source.valueOf("@id")+"]");
        this.targetEntity.setText(target.valueOf("@name") + "  [" + target.valueOf("@id")+"]");
        // A null schema is shown as empty text.
        schemaCombo.setText(StringUtils.defaultString(rel.getSchema()));
        tableText.setText(rel.getTable());

        // Enablement is worked out again for each element. With one schema the combo stays
        // disabled even when the mapping is editable; with two or more it follows
        // isMappingEditable.
        schemaCombo.setEnabled(getSchemas().length > 1 && rel.isMappingEditable());
        // The bridge table can be edited only while the relationship reports an editable mapping.
        tableText.setEnabled(rel.isMappingEditable());
        

        // Both names stay as empty strings when neither the mapping nor the Entity node gives a
        // table.
        String sourceTableName = "";
        String targetTableName =  "";
        if (DBSyncHelper.isMappingValid(source)) {
            sourceTableName = DBSyncHelper.getQualifiedTable(source, syncModel);
        } else {
            // This local Entity is separate from the sourceEntity Text field that it shadows; a
            // missing node leaves the name empty.
            Entity sourceEntity = (Entity)rel.getNodeById(source.valueOf("@id"));
            if (sourceEntity!=null) {
                sourceTableName = sourceEntity.getQualifiedTable();
            }
        }
        if (DBSyncHelper.isMappingValid(target)) {
            targetTableName = DBSyncHelper.getQualifiedTable(target, syncModel);
        } else {
            Entity targetEntity = (Entity)rel.getNodeById(target.valueOf("@id"));
            if (targetEntity!=null) {
                targetTableName = targetEntity.getQualifiedTable();
            }
        }
        
        this.sourceTable.setText(sourceTableName);
        this.targetTable.setText(targetTableName);
        
        // Cleared first so that rows from the previously shown relationship do not remain.
        this.joinColumnTable.removeAll();
        // Role 1 rows come first, then role 2 rows, each in stored order, with no sorting.
        List<JoinColumn> joinColumns = new ArrayList<JoinColumn>(rel.getRole1().getJoinColumns());
        joinColumns.addAll(rel.getRole2().getJoinColumns());
        for (JoinColumn jc: joinColumns) {
            TableItem item = new TableItem(joinColumnTable, SWT.NONE);
            item.setText(0, jc.getColumnName()); 
            item.setText(1, jc.getReferencedQualifiedTableName()); 
            item.setText(2, jc.getReferencedColumnName());
        }
    }
    
    @Override
    protected ModelValidator.ValidationResult validate(Relationship element){
        return page.getModelValidator().validate(element);
    }
}
