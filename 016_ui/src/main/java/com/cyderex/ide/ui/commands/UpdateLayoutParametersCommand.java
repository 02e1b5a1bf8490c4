/*
 * Switches an element's layout for one layout type and replaces its parameters of that type. The
 * constructor derives the attribute name from the layout type, records the attribute's current
 * value and the new layout path, and records the LayoutParameter children whose type is the
 * lowercased type name. It also builds replacement parameter elements from the layout info.
 * execute sets the attribute, deletes the old children and attaches the new ones; undo restores
 * the old value and swaps the children back; redo repeats execute.
 */
package com.cyderex.ide.ui.commands;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.ui.commands.AbstractMFCommand;
import com.cyderex.ide.model.ILayoutParameter;
import com.cyderex.ide.styles.core.ElementLayoutInfo;
import com.cyderex.ide.styles.core.LayoutParameterInfo;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;

public final class UpdateLayoutParametersCommand extends AbstractMFCommand {
  private IMFElement elem;
  private String oldLayout, newLayout, layoutAttributeName;
  private List<ILayoutParameter> oldParams, newParams;

  public UpdateLayoutParametersCommand(IMFElement elem, ElementLayoutInfo layoutInfo) {
    super(elem);

    this.elem = elem;

    // The attribute is "layout:" plus the type's attributeName, so an attributeName of "page"
    // gives "layout:page", which the next line reads as "@layout:page".
    layoutAttributeName = new StringBuilder("layout:").append(layoutInfo.getLayoutType().attributeName).toString();

    oldLayout = elem.valueOf(new StringBuilder("@").append(layoutAttributeName).toString());
    newLayout = layoutInfo.getLayoutPath();

    // The type filter uses the lowercased name() of the layout type, so a type named GRID selects
    // children with type = 'grid', and new parameters get the same type value.
    String layoutType = StringUtils.lowerCase(layoutInfo.getLayoutType().name());
    oldParams = elem.selectElements(new StringBuilder("layout:LayoutParameter[@type = '").append(layoutType).append("']").toString());
    List<LayoutParameterInfo> paramInfos = layoutInfo.getLayoutParameters();
    newParams = new ArrayList<>(paramInfos.size());
    for (LayoutParameterInfo paramInfo : paramInfos) {
      // Removed parameters and empty values are skipped; getValue is dereferenced directly, so it
      // must not return null for a parameter that is not removed.
      if (!paramInfo.isRemoved() && !paramInfo
          .getValue().equals("")) {
        ILayoutParameter newParam = createElement(
            ILayoutParameter.class,
            "webml");
        setAttribute(newParam, "name", paramInfo.getName());
        setAttribute(newParam, "value", paramInfo.getValue());
        setAttribute(newParam, "type", layoutType);
        newParams.add(newParam);
      }
    }
  }

  @Override
  public final void execute() {
    setAttribute(elem, layoutAttributeName, newLayout);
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
    setAttribute(elem, layoutAttributeName, oldLayout);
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
