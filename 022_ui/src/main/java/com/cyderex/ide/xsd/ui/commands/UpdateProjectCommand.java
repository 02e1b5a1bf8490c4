/*
 * Records changes to a model tree as they are applied. It keeps paired redo and undo operation
 * lists so the whole synchronization can be replayed or reverted as one command.
 * setElementAttribute and addElement apply each change at once and log it, except inside elements
 * this command created itself. execute therefore performs no operations and only ends the
 * operation session, as redo and undo also do after replaying their lists.
 */
package com.cyderex.ide.xsd.ui.commands;

import com.google.common.base.Objects;
import com.cyderex.commons.base.Strings2;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.operations.AddChildMFOperation;
import com.cyderex.commons.mf.operations.CreateMFOperation;
import com.cyderex.commons.mf.operations.DeleteMFOperation;
import com.cyderex.commons.mf.operations.IMFOperation;
import com.cyderex.commons.mf.operations.SetAttributeMFOperation;
import com.cyderex.commons.mf.ui.commands.AbstractMFCommand;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class UpdateProjectCommand extends AbstractMFCommand {

  /**
   * Built by inserting at index 0, so it holds inverses newest first and undo reverts changes in
   * reverse order.
   */
  private List<IMFOperation> undoOperations = new ArrayList<>();
  private List<IMFOperation> redoOperations = new ArrayList<>();
  /**
   * Elements created by addElement. Changes below them are not logged, because undo detaches the
   * whole element and redo reattaches the same object with those changes still on it.
   */
  private Set<IMFElement> newElements = new HashSet<>();

  public UpdateProjectCommand(IMFElement rootElem) {
    super(rootElem);
    setLabel("Synchronize Model-Database");
  }

  @Override
  public void execute() {
    endOperationSession();
  }

  @Override
  public final void redo() {
    for (IMFOperation op : redoOperations) {
      op.execute();
    }
    endOperationSession();
  }

  @Override
  public final void undo() {
    for (IMFOperation op : undoOperations) {
      op.execute();
    }
    endOperationSession();
  }

  public void setElementAttribute(IMFElement element, String attr, String value) {
    // Nothing is applied or logged when the stored value already equals
    // Strings2.defaultIfEmpty(value, "").
    String oldValue = element.valueOf("@" + attr);
    if (!Objects.equal(oldValue, Strings2.defaultIfEmpty(value, ""))) {
      if (newElements.contains(element)) {
        new SetAttributeMFOperation(element, attr, value, rootElem).execute();
      } else {
        SetAttributeMFOperation redoSetAttr = new SetAttributeMFOperation(element, attr, value, rootElem);
        // The inverse restores oldValue, which is captured before the new value is applied.
        SetAttributeMFOperation undoSetAttr = new SetAttributeMFOperation(element, attr, oldValue, rootElem);
        redoOperations.add(redoSetAttr);
        undoOperations.add(0, undoSetAttr);
        redoSetAttr.execute();
      }
    }
  }

  public IMFElement addElement(Class<? extends IMFElement> clazz, IMFElement parent) {
    IMFElement element = null;
    // A child of a new element is attached without logging. Otherwise the attach is logged with a
    // delete of the element as its inverse. Either way the element joins newElements, so its own
    // children and attributes are not logged.
    if (newElements.contains(parent)) {
      element = new CreateMFOperation(clazz, "webml").execute();
      new AddChildMFOperation(element, parent, null, rootElem).execute();
    } else {
      element = new CreateMFOperation(clazz, "webml").execute();
      AddChildMFOperation addChild = new AddChildMFOperation(element, parent, null, rootElem);
      DeleteMFOperation deleteChild = new DeleteMFOperation(element, rootElem);
      redoOperations.add(addChild);
      undoOperations.add(0, deleteChild);
      addChild.execute();
    }
    newElements.add(element);
    return element;
  }

  /**
   * Every addElement under an existing parent logs an operation, so true means no element was
   * added and no existing attribute changed.
   */
  public boolean isEmpty() {
    return redoOperations.isEmpty();
  }

  public Set<IMFElement> getNewElements() {
    return Collections.unmodifiableSet(newElements);
  }
}
