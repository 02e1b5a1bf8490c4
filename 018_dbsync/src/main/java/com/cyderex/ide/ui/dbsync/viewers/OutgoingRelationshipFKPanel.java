/*
 * Shows one ForeignKey. The left form holds the two classes it links. The right form holds the
 * source and referenced tables, an editable key name bound to "name", and the join columns sorted
 * by JOIN_COLUMN_COMPARATOR. The left header shows the name of the relationship role found by
 * getRelationshipRoleId; the right header shows a fixed text with the FKCOL image. The create
 * hooks build the widgets that fillItems fills for each element, and validation goes to the page's
 * ModelValidator.
 */
package com.cyderex.ide.ui.dbsync.viewers;

import com.cyderex.ide.model.IDomainClass;
import com.cyderex.ide.ui.dbsync.DBSyncImages;
import com.cyderex.ide.ui.dbsync.ModelValidator;
import com.cyderex.ide.ui.dbsync.model.DBSyncModel;
import com.cyderex.ide.ui.dbsync.model.ForeignKey;
import com.cyderex.ide.ui.dbsync.model.JoinColumn;
import com.cyderex.ide.ui.dbsync.wizards.SynchronizationPage;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;

public class OutgoingRelationshipFKPanel extends ElementPanel<ForeignKey> {
    private Text sourceEntityText;
    private Text targetEntityText;
    private Text sourceTable;
    private Text targetTable;

    private Text fkText;
    
    private Table joinColumnTable;


    public OutgoingRelationshipFKPanel(SynchronizationPage page, Composite parent, DBSyncModel syncModel){
        super(page, parent, syncModel);
    }


    @Override
    protected void createLeftFormItems(Composite form){
        sourceEntityText = createTextField("Source Class", form).second;
        targetEntityText = createTextField("Target Class", form).second;
    }


    @Override
    protected void createRightFormItems(Composite form){
        sourceTable = createTextField("Source Table", form).second;
        targetTable = createTextField("Target Table", form).second;
        // This is the only editable field; its key "name" ties it to the foreign key's name.
        fkText = createEditableTextField("name", "Foreign Key Name", form).second;
        createSection(form, "Column Constraints");
        joinColumnTable = createTable(form, new String[] { "Local Column", "Referenced Table", "Referenced Column"});
    }


    @Override
    protected void fillItems(ForeignKey fk){
        // Both ids must resolve in db, since the results are used without a null check.
        IDomainClass sourceEntity = (IDomainClass) db.getElementById(fk.getSourceEntityId());
        IDomainClass targetEntity = (IDomainClass) db.getElementById(fk.getTargetEntityId());
        
        // The text is the name, two spaces, then the id in brackets, e.g. "Order  [c1]".
        this.sourceEntityText.setText(sourceEntity.valueOf("@name") + "  [" + sourceEntity.valueOf("@id")+"]");
        this.targetEntityText.setText(targetEntity.valueOf("@name") + "  [" + targetEntity.valueOf("@id")+"]");

        // The source table is the key's own qualified table; the target is the table it
        // references.
        this.sourceTable.setText(fk.getQualifiedTable());
        this.targetTable.setText(fk.getReferencedQualifiedTable());
        this.fkText.setText(fk.getName());
        
        // Clearing first stops rows from a previous element from staying in the table.
        this.joinColumnTable.removeAll();
        // The copy is sorted, so the model's own join column list keeps its order.
        List<JoinColumn> joinColumns = new ArrayList<JoinColumn>(fk.getJoinColumns());
        Collections.sort(joinColumns, JOIN_COLUMN_COMPARATOR);
        for (JoinColumn jc: joinColumns) {
            TableItem item = new TableItem(joinColumnTable, SWT.NONE);
            // Cells 0 to 2 match the column order passed to createTable.
            item.setText(0, jc.getColumnName()); 
            item.setText(1, jc.getReferencedQualifiedTableName()); 
            item.setText(2, jc.getReferencedColumnName());
        }
    }


    @Override
    protected String getLeftText(ForeignKey element){
        // Looks up the role element by id and uses its @name attribute as the left header; the id
        // must resolve, as the result is used directly.
        return db.getElementById(element.getRelationshipRoleId()).valueOf("@name");
    }
    @Override
    protected String getRighText(ForeignKey element){
        return "FOREIGN KEY CONSTRAINT";
    }
    @Override
    protected Image getRightImage(ForeignKey element){
        return DBSyncImages.get(DBSyncImages.Key.FKCOL);
    }
    @Override
    protected ModelValidator.ValidationResult validate(ForeignKey element){
        return page.getModelValidator().validate(element);
    }

}
