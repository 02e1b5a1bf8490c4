/*
 * Shows an incoming entity. The left pane has its package combo, identifier, editable name and
 * super class; the right pane has its schema and table. A package change runs a
 * ChangePackageCommand rather than an attribute command. Validation is delegated to the page's
 * ModelValidator, so problems appear in the page's message area.
 */
package com.cyderex.ide.ui.dbsync.viewers;

import com.cyderex.commons.startup.commons.Pair;
import com.cyderex.ide.model.IDomainClass;
import com.cyderex.ide.ui.dbsync.ModelValidator;
import com.cyderex.ide.ui.dbsync.commands.ChangePackageCommand;
import com.cyderex.ide.ui.dbsync.model.DBSyncModel;
import com.cyderex.ide.ui.dbsync.model.Entity;
import com.cyderex.ide.ui.dbsync.model.EntityPackage;
import com.cyderex.ide.ui.dbsync.model.Generalization;
import com.cyderex.ide.ui.dbsync.wizards.SynchronizationPage;

import org.apache.commons.lang.StringUtils;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

public class IncomingEntityPanel extends ElementPanel<Entity> {

  private Text idText;
  private Text nameText;
  private Text superEntityText;
  private Label superEntityLabel;
  private Text schemaText;
  private Text tableText;
  private ComboHelper packageCombo;
  
  
  public IncomingEntityPanel(SynchronizationPage page, Composite parent, DBSyncModel syncModel) {
    super(page, parent, syncModel);
  }
  

  @Override
  protected void createLeftFormItems(Composite form) {
    
    // A null attribute path leaves the combo without the generic attribute listener, so the
    // package handler below is its only listener.
    packageCombo = createCombo(null, "Package", form).second;
    packageCombo.setEditable(true);
    ValueChangeHelper listener = new ValueChangeHelper() {
      @Override
      public void valueChanged(String newValue) {
        // defaultIfEmpty turns an empty combo text into null, so choosing the leading empty item
        // passes null instead of an empty package name.
        ChangePackageCommand command = new ChangePackageCommand(page,
                                                                getElement(),
                                                                StringUtils.defaultIfEmpty(newValue, null));
        page.getCommandManager().executeCommand(command);
        // Re-reads the element after the command so the combo items and all fields reflect the new
        // parent.
        setInput(getElement());
      }
    };
    listener.startListening(packageCombo);
	  
    idText = createTextField("Identifier", form).second;
    nameText = createEditableTextField("modelName", "Name", form).second;
    headerListener.startListening(nameText);
    Pair<Label, Text> p = createTextField("Super Class", form); 
    superEntityLabel = p.first;
    superEntityText = p.second;
  }
  
  @Override
  protected void createRightFormItems(Composite form) {
    schemaText = createTextField("Schema", form).second;
    tableText = createTextField("Table", form).second;
  }
  
  @Override
  protected void fillItems(Entity entity) {
    // Items come from getPackages, sorted, without duplicates and with an empty first entry. The
    // text is the parent package's name, or empty when the entity's parent is not an
    // EntityPackage.
    packageCombo.setItems(getPackages());
    if (entity.getParent() instanceof EntityPackage) {
      packageCombo.setText(((EntityPackage) entity.getParent()).getPackageName());
    } else {
      packageCombo.setText("");
    }
    idText.setText(entity.getId());
    nameText.setText(entity.getModelName());
    // defaultString shows a null schema as an empty field.
    schemaText.setText(StringUtils.defaultString(entity.getSchema()));
    tableText.setText(entity.getTable());
    Generalization gen = entity.getGeneralization();
    if (gen != null) {
      String superId = gen.getSuperEntityId();
      // An id starting with "#" names a node in the sync model and is resolved there. Any other id
      // is looked up among the database's elements, whose name and id are read from the @name and
      // @id attributes. Both branches produce "name  [id]" with two spaces.
      if (superId.startsWith("#")) {
        Entity superEntity = (Entity) entity.getNodeById(superId);
        superEntityText.setText(new StringBuilder().append(superEntity.getModelName())
                                                   .append("  [")
                                                   .append(superEntity.getId())
                                                   .append("]")
                                                   .toString());

      } else {
        IDomainClass superEntity = (IDomainClass) db.getElementById(superId);
        superEntityText.setText(new StringBuilder().append(superEntity.valueOf("@name"))
                                                   .append("  [")
                                                   .append(superEntity.valueOf("@id"))
                                                   .append("]")
                                                   .toString());
      }
    } 
    // Label and field are hidden when the entity has no generalization.
    superEntityLabel.setVisible(gen != null);
    superEntityText.setVisible(gen != null);
  }
  
  
  @Override
  protected ModelValidator.ValidationResult validate(Entity entity) {
    // The base panel's validation step turns this result into a page error or warning, or clears
    // the messages when it is null.
    return page.getModelValidator().validate(entity);
  }
  
}
