/*
 * Shows one Index. The left form holds its id and model name. The right form holds its table, an
 * editable index name bound to the key "name", and one row per index column with its type.
 * createLeftFormItems and createRightFormItems create the widgets that fillItems later fills, and
 * validation goes to the page's ModelValidator.
 */
package com.cyderex.ide.ui.dbsync.viewers;

import com.cyderex.ide.ui.dbsync.ModelValidator;
import com.cyderex.ide.ui.dbsync.model.DBSyncModel;
import com.cyderex.ide.ui.dbsync.model.Index;
import com.cyderex.ide.ui.dbsync.wizards.SynchronizationPage;

import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;

public class OutgoingIndexPanel extends ElementPanel<Index> {
    private Text idText;
    private Text nameText;
    private Text tableText;
    private Text indexText;
    
    private Table indexColumnsTable;

    public OutgoingIndexPanel(SynchronizationPage page, Composite parent, DBSyncModel syncModel){
        super(page, parent, syncModel);
    }

    @Override
    protected void createLeftFormItems(Composite form){
        idText = createTextField("Identifier", form).second;
        nameText = createTextField("Name", form).second;
    }

    @Override
    protected void createRightFormItems(Composite form){
        tableText = createTextField("Table", form).second;
        // Unlike the other fields, this one is made with createEditableTextField under the key
        // "name", so the index name can be changed here.
        indexText = createEditableTextField("name", "Index Name", form).second;
        createSection(form, "Index Columns");
        indexColumnsTable = createTable(form, new String[] { "Column", "Type" });
    }

    @Override
    protected void fillItems(Index index){
        // The id and model name are written as given, with no default for empty values.
        this.idText.setText(index.getId());
        this.nameText.setText(index.getModelName());
        
        this.tableText.setText(index.getQualifiedTable());
        this.indexText.setText(index.getName());
        
        // Cleared first so that column rows from a previously shown index do not remain.
        this.indexColumnsTable.removeAll();
        List<String> columnNames = index.getColumnNames();
        List<String> columnTypes = index.getColumnTypes();
        // Names and types are paired by position, so getColumnTypes must hold at least as many
        // entries as getColumnNames.
        for (int i=0;i<columnNames.size();i++) {
            TableItem item = new TableItem(indexColumnsTable, SWT.NONE); 
            // A null or empty name or type is shown as "???", so a gap in the model still gives a
            // visible cell.
            item.setText(0, StringUtils.defaultIfEmpty(columnNames.get(i), "???"));
            item.setText(1, StringUtils.defaultIfEmpty(columnTypes.get(i), "???"));
        }
    }
    
    @Override
    protected ModelValidator.ValidationResult validate(Index element){
        return page.getModelValidator().validate(element);
    }

}
