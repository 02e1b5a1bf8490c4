/*
 * Sets a type attribute and a sub-type attribute on a model element, with both attribute names
 * given directly or taken from a TypePropertyItem.TypeValue. Unlike the other commands, it decides
 * once in the constructor whether anything changes, from the element's values at that moment.
 * doExecute prepares both writes on the root's MFUpdater and fills the undo and redo lists passed
 * in by AbstractOperationsCommand. handleUndone and handleRedone reveal the element.
 */
package com.cyderex.ide.ui.commands;

import com.google.common.base.Strings;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.commons.mf.operations.IMFOperation;
import com.cyderex.commons.mf.operations.MFUpdater;
import com.cyderex.commons.mf.operations.RedoUndoOperations;
import com.cyderex.commons.mf.ui.commands.AbstractOperationsCommand;
import com.cyderex.ide.ui.properties.items.TypePropertyItem;

import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.eclipse.gef.EditPartViewer;

public final class SetTypeCommand extends AbstractOperationsCommand {
  private final IMFElement modelElem;
  private final String typeQName;
  private final String subTypeQName;
  private final String newTypeValue;
  private final String newSubTypeValue;
  private final boolean canBeExecuted;

  public SetTypeCommand(IMFElement modelElem, TypePropertyItem.TypeValue typeValue,
      EditPartViewer viewer) {
    this(modelElem, typeValue.typeAttrName, typeValue.subTypeAttrName,
        typeValue.newTypeValue, typeValue.newSubTypeValue, viewer);
  }

  public SetTypeCommand(IMFElement modelElem, String typeQName,
      String subTypeQName, String newTypeValue, String newSubTypeValue,
      EditPartViewer viewer) {
    super(modelElem.getRootElement(), false);
    this.modelElem = modelElem;
    this.typeQName = typeQName;
    this.subTypeQName = subTypeQName;
    // Null becomes "", so an empty string is what gets written and compared.
    this.newTypeValue = Strings.nullToEmpty(newTypeValue);
    this.newSubTypeValue = Strings.nullToEmpty(newSubTypeValue);
    String oldTypeValue = modelElem
        .valueOf(new StringBuilder().append('@').append(typeQName).toString());
    // A null or empty old sub-type counts as "", so a new empty sub-type matches a missing one.
    String oldSubTypeValue = StringUtils.defaultIfEmpty(
        modelElem.valueOf(new StringBuilder().append('@').append(subTypeQName).toString()), "");
    setEditPartViewer(viewer);
    // Executable if either value differs; for example, the same type with sub-type "x" replacing
    // "" still counts as a change.
    canBeExecuted = !this.newTypeValue.equals(oldTypeValue)
        || !this.newSubTypeValue.equals(oldSubTypeValue);
  }

  protected void handleRedone() {
    reveal(modelElem);
  }

  protected void handleUndone() {
    reveal(modelElem);
  }

  @Override
  public boolean canExecute() {
    return canBeExecuted;
  }

  protected void doExecute(List<IMFOperation> undoOperations, List<IMFOperation> redoOperations,
      IMFRootElement rootElement, MFUpdater.MFUpdaterDebugInfo debugInfo) {
    MFUpdater updater = rootElement.getModelUpdater();
    updater.prepareToSetAttribute(modelElem, typeQName, newTypeValue,
        getClass(), debugInfo);
    // The sub-type is always written too, even when only the type differs.
    updater.prepareToSetAttribute(modelElem, subTypeQName, newSubTypeValue,
        getClass(), debugInfo);
    RedoUndoOperations ops = updater.update(true);
    redoOperations.addAll(ops.getRedoOperations());
    // The new undo operations go to the front of the shared list, while the redo ones go to the
    // end, so undo order is the reverse of redo order.
    undoOperations.addAll(0, ops.getUndoOperations());
  }
}
