/*
 * Brings a model's LinkedResource children and its linkedResourceOrder attribute in line with a
 * list of paths. The constructor keeps an existing child only if its trimmed path is non-empty, is
 * the first child with that path and appears in the new list; every other child is scheduled for
 * removal. It creates a new LinkedResource with a fresh id for each requested path that has no
 * kept child, then builds the space-separated id list in the requested order. execute removes,
 * adds and sets the order; undo reverses each step.
 */
package com.cyderex.ide.ui.commands;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.IMFIdProvider;
import com.cyderex.commons.mf.MFElementHelper;
import com.cyderex.commons.mf.ui.commands.AbstractMFCommand;
import com.cyderex.ide.model.ILinkedResource;
import com.cyderex.ide.ui.dialogs.LinkedResourceInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

@Deprecated
public final class UpdateLinkedResourcesPropertyCommand extends AbstractMFCommand {
  private final IMFElement model;
  private List<IMFElement> elemsToAdd, elemsToRemove;
  private String newIdRefs, oldIdRefs;

  public UpdateLinkedResourcesPropertyCommand(IMFElement model,
      List<LinkedResourceInfo> newResInfos) {
    super(model);

    this.model = model;

    List<IMFElement> children = model.selectElements("LinkedResource");
    Map<String, String> path2idMap = new HashMap<>();
    Set<String> alreadyUsedPaths = new HashSet<>();
    Set<IMFElement> invalidElems = new HashSet<>();

    // Invalid elements are LinkedResource elements that have an empty or already used path,
    // or a path that is not among the new ones.
    Set<String> newPaths = new HashSet<>();
    for (LinkedResourceInfo info : newResInfos) {
      newPaths.add(info.getPath());
    }
    Set<String> pathsTemp = new HashSet<>();
    for (IMFElement child : children) {
      // Child paths are trimmed before comparison, but requested paths are not, so a child path "
      // a" matches a requested "a".
      String path = child.valueOf("@path").trim();
      if (path.equals("") || pathsTemp.contains(path) || !newPaths.contains(
          path)) {
        invalidElems.add(child);
      } else {
        alreadyUsedPaths.add(path);
        path2idMap.put(path, child.valueOf("@id"));
      }
      // Every path is recorded, including those of rejected children, so a later child with the
      // same path is always removed.
      pathsTemp.add(path);
    }
    // Copied from a HashSet, so removal order in execute and re-adding order in undo are
    // unspecified; the same holds for elemsToAdd.
    this.elemsToRemove = new ArrayList<>(invalidElems);

    // Missing elements are new linked resources that need to be created
    Set<IMFElement> missingElems = new HashSet<>();
    IMFIdProvider idProvider = model.getRootElement().getIdProvider();
    for (LinkedResourceInfo info : newResInfos) {
      String path = info.getPath();
      // Marking the path as used below means a path requested twice creates only one new element.
      if (!alreadyUsedPaths.contains(path)) {
        String parentId = MFElementHelper.getParentId(model);
        ILinkedResource newRes = createElement(ILinkedResource.class, "webml");
        // No reserved-id set is passed here, unlike the binding command; the id is taken from the
        // provider using the model's parent id.
        setAttribute(newRes, "id",
            idProvider.getFirstFreeId(parentId, ILinkedResource.class, null, true).idValue);
        setAttribute(newRes, "path", path);
        missingElems.add(newRes);
        path2idMap.put(path, newRes.valueOf("@id"));
        alreadyUsedPaths.add(path);
      }
    }
    this.elemsToAdd = new ArrayList<>(missingElems);

    this.newIdRefs = "";
    // For requested paths [p1, p2], where p1 kept a child with id r1 and p2 got a new id r2, this
    // builds "r1 r2"; an empty list yields "".
    for (LinkedResourceInfo info : newResInfos) {
      String path = info.getPath();
      String id = path2idMap.get(path);
      newIdRefs += id + ' ';
    }
    newIdRefs = newIdRefs.trim();
    oldIdRefs = model.valueOf("@linkedResourceOrder");
  }

  @Override
  public final void execute() {
    for (IMFElement oldSubElem : elemsToRemove) {
      delete(oldSubElem);
    }
    for (IMFElement newSubElem : elemsToAdd) {
      addChild(newSubElem, model, null);
    }
    setAttribute(model, "linkedResourceOrder", newIdRefs);
    endOperationSession();
  }

  @Override
  public final void undo() {
    for (IMFElement newSubElem : elemsToAdd) {
      delete(newSubElem);
    }
    for (IMFElement oldSubElem : elemsToRemove) {
      addChild(oldSubElem, model, null);
    }
    setAttribute(model, "linkedResourceOrder", oldIdRefs);
    endOperationSession();
  }

  @Override
  public final void redo() {
    execute();
  }
}
