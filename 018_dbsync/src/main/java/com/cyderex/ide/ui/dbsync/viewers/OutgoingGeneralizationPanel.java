/*
 * Shows one Generalization, which links a sub entity to a super entity, as a read-only form. The
 * two create hooks build the widgets and keep them in fields, and fillItems later writes an
 * element's values into them, so both hooks must have run before fillItems. The left form holds
 * both classes. The right form holds both tables and the join columns sorted by
 * JOIN_COLUMN_COMPARATOR. Both headers are fixed texts, and validation is handed to the page's
 * ModelValidator.
 */
package com.cyderex.ide.ui.dbsync.viewers;

import com.cyderex.ide.model.IDomainClass;
import com.cyderex.ide.ui.dbsync.ModelValidator;
import com.cyderex.ide.ui.dbsync.model.DBSyncModel;
import com.cyderex.ide.ui.dbsync.model.Generalization;
import com.cyderex.ide.ui.dbsync.model.JoinColumn;
import com.cyderex.ide.ui.dbsync.wizards.SynchronizationPage;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;

public class OutgoingGeneralizationPanel extends ElementPanel<Generalization> {
    private Text subEntityText;

    private Text superEntityText;
    
    private Text subTableText;

    private Text superTable;

    private Table constraintTable;
    
    
    public OutgoingGeneralizationPanel(SynchronizationPage page, Composite parent, DBSyncModel syncModel){
        super(page, parent, syncModel);
    }


    @Override
    protected void createLeftFormItems(Composite form){
        // Only the second part of the pair returned by createTextField is kept, which is the Text
        // widget that fillItems writes into later.
        subEntityText = createTextField("Source Class", form).second;
        superEntityText = createTextField("Target Class", form).second;
    }


    @Override
    protected void createRightFormItems(Composite form){
        subTableText = createTextField("Sub Table", form).second;
        superTable = createTextField("Super Table", form).second;
        createSection(form, "Column Constraints");
        constraintTable = createTable(form, new String[] { "Local Column", "Referenced Table", "Referenced Column"});
    }


    @Override
    protected void fillItems(Generalization gen){
        // Both ids are looked up in db and cast to IDomainClass, so they must resolve to elements,
        // since name and id are read from them right away without a null check.
        IDomainClass subEntity = (IDomainClass) db.getElementById(gen.getEntityId());
        IDomainClass superEntity = (IDomainClass) db.getElementById(gen.getSuperEntityId());
        
        // The text is the name, two spaces, then the id in brackets; for name Order and id c1 the
        // field reads "Order  [c1]".
        subEntityText.setText(subEntity.valueOf("@name") + "  [" + subEntity.valueOf("@id")+"]");
        superEntityText.setText(superEntity.valueOf("@name") + "  [" + superEntity.valueOf("@id")+"]");

        // The sub table comes from the generalization's parent node, and the super table comes
        // from the generalization itself.
        subTableText.setText(gen.getParent().getQualifiedTable());
        superTable.setText(gen.getReferencedQualifiedTable());
        
        // Clearing first stops rows from an earlier fillItems call from piling up under the new
        // ones.
        constraintTable.removeAll();
        // Sorting a copy leaves the order of the list returned by getJoinColumns untouched, while
        // the rows still appear in comparator order.
        List<JoinColumn> joinColumns = new ArrayList<JoinColumn>(gen.getJoinColumns());
        Collections.sort(joinColumns, JOIN_COLUMN_COMPARATOR);
        for (JoinColumn jc: joinColumns) {
            TableItem item = new TableItem(constraintTable, SWT.NONE);
            // Cells 0 to 2 follow the column order given to createTable.
            item.setText(0, jc.getColumnName()); 
            item.setText(1, jc.getReferencedQualifiedTableName()); 
            item.setText(2, jc.getReferencedColumnName());
        }
    }


    @Override
    protected String getLeftText(Generalization gen){
        // A fixed header, the same for every generalization.
        return "ENTITY GENERALIZATION"; 
    }
    @Override
    protected String getRighText(Generalization gen){
        return "COLUMNS CONSTRAINTS"; 
    }
    @Override
    protected ModelValidator.ValidationResult validate(Generalization gen){
        return page.getModelValidator().validate(gen);
    }

}
