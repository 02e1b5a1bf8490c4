/*
 * Reports a layout cell that has a frame layout but no cell layout, both read as attributes in the
 * layout namespace, because the frame layout is then ignored. The problem opens on the layout
 * property tab and offers two fixes: set the cell layout to 'Print Frame', or remove the frame
 * layout.
 */
package com.cyderex.ide.model.validation.checks;

import com.google.common.base.Strings;
import com.cyderex.commons.mf.ui.validation.IFix;
import com.cyderex.ide.model.WebMLPropertyGroup;
import com.cyderex.ide.model.validation.AbstractIfmlCheck;
import com.cyderex.ide.model.validation.LayoutProblem;
import com.cyderex.model.Constants;
import com.cyderex.model.ElementNames;

import org.dom4j.Element;
import org.dom4j.QName;

public class CellCheck extends AbstractIfmlCheck {

  public CellCheck() {
    super(ElementNames.LAYOUT_CELL);
  }

  @Override
  protected void doCheck(Element checkElem) {

    String frameLayout = checkElem.attributeValue(QName.get("frameLayout",
        Constants.LAYOUT_NS), "");
    // Nothing is reported when the frame layout is absent or empty, whatever the cell layout
    // holds.
    if (!Strings.isNullOrEmpty(frameLayout)) {
      String cellLayout = checkElem.attributeValue(QName.get("cellLayout",
          Constants.LAYOUT_NS), "");
      if (Strings.isNullOrEmpty(cellLayout)) {
        IFix<?> fix1 = fixFactory.changeAttribute("layout:cellLayout",
            "Print Frame");
        IFix<?> fix2 = fixFactory.removeAttribute("Remove the frame layout.",
            "layout:frameLayout");
        createProblem(
            LayoutProblem.INCONSISTENCY,
            "The frame layout is ignored because the cell layout is not explicitly set on the cell.")
            .propertyTabId(WebMLPropertyGroup.LAYOUT.getId()).withFix(fix1)
            .withFix(fix2).add();
      }
    }
  }

}
