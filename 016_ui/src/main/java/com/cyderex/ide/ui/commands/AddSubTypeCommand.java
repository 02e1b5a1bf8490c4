/*
 * Adds a sub type to a domain model, named subtype plus the id index and typed float. undo deletes
 * and redo re-adds the same ISubType object, which already carries the attributes set in execute.
 */
package com.cyderex.ide.ui.commands;

import com.cyderex.commons.mf.IMFIdProvider;
import com.cyderex.commons.mf.MFElementHelper;
import com.cyderex.commons.mf.ui.commands.AbstractMFCommand;
import com.cyderex.ide.model.IDomainModel;
import com.cyderex.ide.model.ISubType;
import com.cyderex.ide.ui.viewers.WebMLElementLabelProvider;

public final class AddSubTypeCommand extends AbstractMFCommand {
  private IDomainModel dataModel;
  private ISubType newSubType;

  public AddSubTypeCommand(final IDomainModel element) {
    super(element);
    this.dataModel = element;
  }

  @Override
  public final void execute() {
    newSubType = createElement(ISubType.class, getModelId());
    final String parentId = MFElementHelper.getParentId(dataModel);
    // The id is the first free sub type id under the domain model's parent id; e.g. index 2 yields
    // the name subtype2.
    final IMFIdProvider.FirstFreeId id = dataModel.getRootElement().getIdProvider().getFirstFreeId(parentId, ISubType.class, null, true);
    setAttribute(newSubType, "id", id.idValue);
    setAttribute(newSubType, "name", "subtype" + id.idIndex);
    setAttribute(newSubType, "type", "float");
    addChild(newSubType, dataModel, null);
    endOperationSession();
    setLabel("Add " + WebMLElementLabelProvider.INSTANCE.getText(newSubType));
    directEdit(newSubType);
  }

  
  @Override
  public final void undo() {
    delete(newSubType);    
    endOperationSession();
    select(newSubType);
  }

  @Override
  public final void redo() {
    addChild(newSubType, dataModel, null);
    endOperationSession();
    select(newSubType);
  }

}
