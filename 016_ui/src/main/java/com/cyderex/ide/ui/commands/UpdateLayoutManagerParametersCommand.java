/*
 * Replaces an element's layout-manager parameters (its LayoutParameter children with type
 * 'layoutManager') with a set built from a name-to-value map. The constructor records the existing
 * children, builds new parameter elements for each non-empty value, and compares the non-empty old
 * and new name/value pairs to decide whether the command can run. execute deletes the recorded old
 * children and attaches the new ones, undo does the reverse, and redo repeats execute; each ends
 * the operation session.
 */
package com.cyderex.ide.ui.commands;

import com.google.common.base.Strings;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.ui.commands.AbstractMFCommand;
import com.cyderex.ide.model.ILayoutParameter;

import java.util.List;
import java.util.Map;

public final class UpdateLayoutManagerParametersCommand extends AbstractMFCommand {
  private IMFElement elem;
  private List<ILayoutParameter> oldParams, newParams;
  private final boolean fCanExecute;

  public UpdateLayoutManagerParametersCommand(IMFElement elem, Map<String, String> paramValues) {
    super(elem);
    this.elem = elem;

    // A null map is treated as empty, so the command removes every layout-manager parameter and
    // can run only if some old parameter had a non-empty value.
    if (paramValues == null)
      paramValues = Maps.newHashMap();

    oldParams = elem.selectElements("layout:LayoutParameter[@type = 'layoutManager']");
    final Map<String, String> oldValues = Maps.newHashMap();
    final Map<String, String> newValues = Maps.newHashMap();
    // Old parameters with an empty or missing value are left out of oldValues, so they do not
    // count in the comparison, but they stay in oldParams and are still deleted by execute.
    for (IMFElement param : oldParams) {
      String value = param.valueOf("@value");
      if (!Strings.isNullOrEmpty(value)) {
        oldValues.put(param.valueOf("@name"), value);
      }
    }

    newParams = Lists.newArrayList();
    for (Map.Entry<String, String> entry : paramValues.entrySet()) {
      String value = entry.getValue();
      // Entries with a null or empty value produce no element and no newValues entry; for example
      // {a=1, b=""} yields the single parameter a=1.
      if (!Strings.isNullOrEmpty(value)) {
        final String name = entry.getKey();
        ILayoutParameter newParam = createElement(
            ILayoutParameter.class,
            "webml");
        setAttribute(newParam, "name", name);
        setAttribute(newParam, "value", value);
        setAttribute(newParam, "type", "layoutManager");
        newParams.add(newParam);
        newValues.put(name, value);
      }
    }
    // Map equality ignores order, so old {a=1} and new {a=1, b=""} compare equal and the command
    // is disabled.
    fCanExecute = !newValues.equals(oldValues);
  }

  @Override
  public boolean canExecute() {
    return fCanExecute;
  }

  @Override
  public final void execute() {
    for (IMFElement oldParam : oldParams) {
      delete(oldParam);
    }
    for (IMFElement newParam : newParams) {
      addChild(newParam, elem, null);
    }
    endOperationSession();
  }

  @Override
  public final void undo() {
    for (IMFElement newParam : newParams) {
      delete(newParam);
    }
    for (IMFElement oldParam : oldParams) {
      addChild(oldParam, elem, null);
    }
    endOperationSession();
  }

  @Override
  public final void redo() {
    execute();
  }
}
