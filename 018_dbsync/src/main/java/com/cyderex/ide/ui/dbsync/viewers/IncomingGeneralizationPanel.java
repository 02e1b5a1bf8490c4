/*
 * Shows an incoming generalization between a sub entity and its super entity. The left pane names
 * both classes; the right pane shows both tables, the foreign key name and a table of join
 * columns. Each endpoint and each referenced attribute is found in the sync model when its id
 * starts with "#", and otherwise among the database's elements. Headers use fixed titles and the
 * panel reports no validation result, so showing it clears the page's messages.
 */
package com.cyderex.ide.ui.dbsync.viewers;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.ide.model.IDomainClass;
import com.cyderex.ide.ui.dbsync.DBSyncHelper;
import com.cyderex.ide.ui.dbsync.DBSyncImages;
import com.cyderex.ide.ui.dbsync.ModelValidator;
import com.cyderex.ide.ui.dbsync.model.Attribute;
import com.cyderex.ide.ui.dbsync.model.DBSyncModel;
import com.cyderex.ide.ui.dbsync.model.Entity;
import com.cyderex.ide.ui.dbsync.model.Generalization;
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

public class IncomingGeneralizationPanel extends ElementPanel<Generalization> {
  
  private Text subEntityText;
  private Text superEntityText;
  private Text subTableText;
  private Text superTable;
  private Text fkText;
  private Table joinColumnsTable;
  
  
  public IncomingGeneralizationPanel(SynchronizationPage page, Composite parent, DBSyncModel syncModel) {
    super(page, parent, syncModel);
  }
  
  @Override
  protected void createLeftFormItems(Composite form) {
    subEntityText = createTextField("Source Class", form).second;
    superEntityText = createTextField("Target Class", form).second;
  }

  @Override
  protected void createRightFormItems(Composite form) {
    subTableText = createTextField("Sub Table", form).second;
    superTable = createTextField("Super Table", form).second;
    fkText = createTextField("Foreign Key Name", form).second;
    // The section acts as a titled heading in the grid above the join-column table and holds no
    // controls.
    createSection(form, "Column Constraints");
    joinColumnsTable = createTable(form, new String[] {"Local Column", "Referenced Table", "Referenced Column"});
  }

  @Override
  protected void fillItems(Generalization gen) {
    // An id starting with "#" means the sub entity is this generalization's parent node, whose
    // qualified table is read directly. Any other id is looked up in the database, and its table
    // is qualified through DBSyncHelper with the sync model.
    String entityId = gen.getEntityId();
    if (entityId.startsWith("#")) {
      Entity subEntity = gen.getParent();
      subEntityText.setText(new StringBuilder().append(subEntity.getModelName())
                                               .append("  [")
                                               .append(subEntity.getId())
                                               .append("]")
                                               .toString());
      subTableText.setText(subEntity.getQualifiedTable());
    } else {
      IDomainClass subEntity = (IDomainClass) db.getElementById(entityId);
      subEntityText.setText(new StringBuilder().append(subEntity.valueOf("@name"))
                                               .append("  [")
                                               .append(subEntity.valueOf("@id"))
                                               .append("]")
                                               .toString());
      subTableText.setText(DBSyncHelper.getQualifiedTable(subEntity, syncModel));
    }
    
    // The super table name is also kept in a local, because every join-column row repeats it as
    // the referenced table.
    String superEntityId = gen.getSuperEntityId();
    String superTableName = "";
    if (superEntityId.startsWith("#")) {
      Entity superEntity = (Entity) gen.getNodeById(superEntityId);
      superEntityText.setText(new StringBuilder().append(superEntity.getModelName())
                                                 .append("  [")
                                                 .append(superEntity.getId())
                                                 .append("]")
                                                 .toString());
      superTableName = superEntity.getQualifiedTable();
      superTable.setText(superTableName);
    } else {
      IDomainClass superEntity = (IDomainClass) db.getElementById(superEntityId);
      superEntityText.setText(new StringBuilder().append(superEntity.valueOf("@name"))
                                                 .append("  [")
                                                 .append(superEntity.valueOf("@id"))
                                                 .append("]")
                                                 .toString());
      superTableName = DBSyncHelper.getQualifiedTable(superEntity, syncModel);
      superTable.setText(superTableName);
    }
    
    fkText.setText(gen.getForeignKeyName());
    
    // Rows from the previous input are removed before new ones are added.
    joinColumnsTable.removeAll();
    // Sorting a copy keeps the generalization's own list in its order; only the displayed rows are
    // ordered by column name, ignoring case.
    List<JoinColumn> joinColumns = new ArrayList<JoinColumn>(gen.getJoinColumns());
    Collections.sort(joinColumns, JOIN_COLUMN_COMPARATOR);
    for (JoinColumn jc : joinColumns) {
      TableItem item = new TableItem(joinColumnsTable, SWT.NONE);
      item.setText(0, jc.getColumnName());
      item.setText(1, superTableName);
      // For a "#" id the referenced column is the sync-model attribute's column. Otherwise it is
      // the database element's @db:column value, or "???" when no element has that id.
      String attributeId = jc.getAttributeId();
      String refColumn = "";
      if (attributeId.startsWith("#")) {
        refColumn = ((Attribute) gen.getNodeById(attributeId)).getColumn();
      } else {
        IMFElement elem = db.getElementById(attributeId);
        refColumn = (elem != null ? elem.valueOf("@db:column") : "???");
      }
      item.setText(2, refColumn);
    }
  }
  
  /**
   * Fixed header titles, with a foreign-key column icon on the right; the left image stays the
   * element's default diff image.
   */
  @Override
  protected String getLeftText(Generalization element) {
    return "ENTITY GENERALIZATION";
  }
  @Override
  protected String getRighText(Generalization element) {
    return "COLUMNS CONSTRAINTS";
  }
  @Override
  protected Image getRightImage(Generalization element) {
    return DBSyncImages.get(DBSyncImages.Key.FKCOL);
  }
  
  /**
   * Generalizations are not checked; returning null makes the base panel clear the page's error
   * and message.
   */
  @Override
  protected ModelValidator.ValidationResult validate(Generalization element) {
    return null;
  }
  
}
