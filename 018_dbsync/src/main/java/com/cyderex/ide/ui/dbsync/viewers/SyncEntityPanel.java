/*
 * Shows one Entity read-only. The left form holds its id, model name and super class; the right
 * form holds its schema, table and super table. fillItems fills the widgets made by the two create
 * hooks. The super fields are filled from the entity's Generalization when there is one, and
 * cleared when there is none.
 */
package com.cyderex.ide.ui.dbsync.viewers;

import com.cyderex.ide.model.IDomainClass;
import com.cyderex.ide.ui.dbsync.DBSyncHelper;
import com.cyderex.ide.ui.dbsync.model.DBSyncModel;
import com.cyderex.ide.ui.dbsync.model.Entity;
import com.cyderex.ide.ui.dbsync.model.Generalization;
import com.cyderex.ide.ui.dbsync.wizards.SynchronizationPage;

import org.apache.commons.lang.StringUtils;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Text;

public class SyncEntityPanel extends ElementPanel<Entity> {
    private Text idText;
    private Text nameText;    
    private Text superEntity;

    private Text schemaText;
    private Text tableText;
    private Text superTable;
    
    public SyncEntityPanel(SynchronizationPage page, Composite parent, DBSyncModel syncModel){
        super(page, parent, syncModel);
    }


    @Override
    protected void createLeftFormItems(Composite form){
        idText = createTextField("Identifier", form).second;
        nameText = createTextField("Name", form).second;
        superEntity = createTextField("Super Class", form).second;
    }


    @Override
    protected void createRightFormItems(Composite form){
        schemaText = createTextField("Schema", form).second;
        tableText = createTextField("Table", form).second;
        superTable = createTextField("Super Table", form).second;        
    }


    @Override
    protected void fillItems(Entity entity){
        idText.setText(entity.getId());
        nameText.setText(entity.getModelName());
        
        // A null schema is shown as empty text.
        schemaText.setText(StringUtils.defaultString(entity.getSchema()));
        tableText.setText(entity.getTable());

        // The generalization decides whether the super class and super table fields get values at
        // all.
        Generalization gen = entity.getGeneralization();
        if (gen!=null) {
            // The field shows the super entity's id, not its name.
            superEntity.setText(gen.getSuperEntityId());
            // Cast to IDomainClass so that isMappingValid can decide which source gives the super
            // table.
            IDomainClass superEnt = (IDomainClass) db.getElementById(gen.getSuperEntityId());
            // A valid mapping takes priority over the Entity node. If neither yields a table,
            // superTable is shown as empty text.
            this.superTable.setText("");
            if (DBSyncHelper.isMappingValid(superEnt)) {
                this.superTable.setText(DBSyncHelper.getQualifiedTable(superEnt, syncModel));
            } else {
                // Looked up within the entity's own node by the super entity id; this local
                // variable shadows the superEntity field.
                Entity superEntity = (Entity)entity.getNodeById(gen.getSuperEntityId());
                if (superEntity!=null) {
                    this.superTable.setText(superEntity.getQualifiedTable());
                }
            }
        } else {
            // Without a generalization both fields are cleared, so values written by an earlier
            // fillItems call do not stay on screen.
            superEntity.setText("");
            superTable.setText("");
        }
        
    }
}
