/*
 * Replaces an element's conditional-visibility children with new ones built from a list of
 * ConditionalVisibilityInfo, each holding a condition reference and a script. execute removes the
 * children found under the type's conditional element name and creates one new child per info. It
 * keeps both the removed and the created elements, so undo and redo only swap the same objects
 * back in and out without rebuilding them. Each of the three paths ends with endOperationSession.
 */
package com.cyderex.ide.ui.commands;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.ui.commands.AbstractMFCommand;
import com.cyderex.ide.core.operations.VisibilityConditionTypes;
import com.cyderex.ide.model.IVariable;
import com.cyderex.ide.ui.dialogs.ConditionalVisibilityInfo;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;

public final class SetConditionalVisibilityCommand extends AbstractMFCommand {
  private IMFElement elem;
  private VisibilityConditionTypes.Type type;
  private List<ConditionalVisibilityInfo> newInfos;
  /**
   * Children removed by execute and re-added by undo; set only in execute, so undo and redo need
   * execute to have run first.
   */
  private List<IMFElement> oldSubElems;
  /**
   * Children created by execute, in the order of newInfos; reused as they are by redo.
   */
  private List<IMFElement> newSubElems;

  public SetConditionalVisibilityCommand(IMFElement elem,
                                         List<ConditionalVisibilityInfo> newInfos,
                                         VisibilityConditionTypes.Type type) {
    super(elem);
    this.elem = elem;
    this.newInfos = newInfos;
    this.type = type;
    setLabel("Change Conditional " + StringUtils.capitalize(type.id) + " " + type.state);
  }

  /**
   * Always executable, so even an unchanged list of infos replaces the children.
   */
  public final boolean canExecute() {
    return true;
  }

  public final void execute() {
    // The old children go first, so afterwards the element holds only the children built from
    // newInfos.
    oldSubElems = elem.selectElements(type.conditionalElementName);
    for (IMFElement oldSubElem : oldSubElems) {
      delete(oldSubElem);
    }

    newSubElems = new ArrayList<>();
    for (ConditionalVisibilityInfo info : newInfos) {
      IMFElement newSubElem = createElement(type.publicType, getModelId());
      newSubElems.add(newSubElem);
      // The condition id is resolved through the element; only a hit that is an IVariable is
      // stored under conditionVariable, and any other result, including no hit, goes under
      // condition.
      if (elem.getElementById(info.getCondId()) instanceof IVariable) {
        setAttribute(newSubElem, "conditionVariable", info.getCondId());
      } else {
        setAttribute(newSubElem, "condition", info.getCondId());
      }
      setText(newSubElem, info.getScript());
      addChild(newSubElem, elem, null);
    }
    endOperationSession();
  }

  public final void undo() {
    for (IMFElement newSubElem : newSubElems) {
      delete(newSubElem);
    }
    for (IMFElement oldSubElem : oldSubElems) {
      // Undo re-attaches the very objects removed in execute, so redo can detach them again by
      // identity.
      addChild(oldSubElem, elem, null);
    }
    endOperationSession();
  }

  public final void redo() {
    for (IMFElement oldSubElem : oldSubElems) {
      delete(oldSubElem);
    }
    for (IMFElement newSubElem : newSubElems) {
      addChild(newSubElem, elem, null);
    }
    endOperationSession();
  }
}
