/*
 * Shows an element's sub-units as a vertical list of labels inside a white box with a unit-colored
 * outline. The plugin property names the attribute holding the preferred order and the expression
 * that selects the children. `update` rebuilds every label from the model on each call.
 */
package com.cyderex.ide.ui.figures;

import com.google.common.base.Splitter;
import com.google.common.collect.Lists;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.startup.commons.FontHelper;
import com.cyderex.ide.model.ISubUnit;
import com.cyderex.ide.ui.viewers.WebMLElementLabelProvider;
import com.cyderex.ide.units.core.IPluginProperty;

import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.eclipse.draw2d.ColorConstants;
import org.eclipse.draw2d.Figure;
import org.eclipse.draw2d.Graphics;
import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.Label;
import org.eclipse.draw2d.ToolbarLayout;
import org.eclipse.draw2d.geometry.Insets;
import org.eclipse.draw2d.geometry.Rectangle;
import org.eclipse.gef.GraphicalViewer;
import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.swt.graphics.Color;

public class EntrySubUnitFigure extends Figure implements SubComponentFigureFactory.ISubUnitFigure {
  /**
   * Attribute whose value is a space-separated list of ids giving the display order.
   */
  private final String orderAttrName;
  /**
   * Expression given to `selectElements` to find candidate children; only `ISubUnit` results are
   * kept.
   */
  private final String elementsExpr;

  public EntrySubUnitFigure(final IPluginProperty unitProperty) {
    orderAttrName = unitProperty.get("attributeName");
    elementsExpr = unitProperty.get("elementsExpr");
    final ToolbarLayout layout = new ToolbarLayout(false);
    layout.setMinorAlignment(ToolbarLayout.ALIGN_TOPLEFT);
    layout.setSpacing(4);
    setLayoutManager(layout);
    setFont(FontHelper.CONTENT_FIGURE_FONT);
    setOpaque(false);
  }

  public IFigure getContentPane() {
    return this;
  }

  @Override
  public void paint(Graphics graphics) {
    final Color foregroundColor = graphics.getForegroundColor();
    final Color backgroundColor = graphics.getBackgroundColor();
    try {
      Rectangle rect = getBounds().getCopy();
      graphics.setForegroundColor(WebMLFigureConstants.UNIT_FG_COLOR);
      graphics.setBackgroundColor(ColorConstants.white);
      graphics.fillRectangle(rect);
      // Shrinks by one so the outline's right and bottom edges stay inside the bounds instead of
      // one pixel past them.
      rect.width--;
      rect.height--;
      graphics.drawRectangle(rect);
    } finally {
      graphics.setForegroundColor(foregroundColor);
      graphics.setBackgroundColor(backgroundColor);
    }
    // Children are painted after the frame so the labels appear on top of it.
    super.paint(graphics);
  }

  public void update(IMFElement model, GraphicalViewer editPartViewer) {
    // Clears the previous labels so repeated updates do not accumulate them.
    removeAll();
    @SuppressWarnings("unchecked") List<ISubUnit> levels = Lists.newArrayList();
    @SuppressWarnings("unchecked") List<ISubUnit> subUnits = Lists.newArrayList();
    for (IMFElement child : model.selectElements(elementsExpr)) {
      if (child instanceof ISubUnit)
        subUnits.add((ISubUnit)child);
    }
    // Ids in the order attribute come first, in that order. Ids that match no selected sub-unit
    // are skipped, and so are repeats, because a unit is removed once placed. Order "b a" with
    // children a, b, c yields b, a, c.
    for (String idRef : Splitter.on(' ').split(model.valueOf('@' + orderAttrName))) {
      IMFElement child = model.getElementById(idRef);
      if (subUnits.contains(child)) {
        levels.add((ISubUnit)child);
        subUnits.remove(child);
      }
    }
    // Sub-units not named in the order attribute follow in selection order.
    levels.addAll(subUnits);
    List<String> labels = Lists.newArrayList();
    for (ISubUnit subUnit : levels) {
      // Appending "" turns a null label text into the string "null".
      labels.add(WebMLElementLabelProvider.INSTANCE.getText(subUnit) + "");
    }
    for (String l : labels) {
      // `abbreviate` cuts text longer than 40 characters to 40, ending in "...", before the three
      // leading spaces and one trailing space are added.
      Label label = new Label("   " + StringUtils.abbreviate(l, 40) + " ") {
        @Override
        public void paint(Graphics graphics) {
          if ("x".equals("")) {
            Rectangle rect = getBounds().getCopy();
            graphics.setForegroundColor(ColorConstants.red);
            graphics.drawRectangle(rect.getCropped(new Insets(0, 0, 1, 1)));
          }
          super.paint(graphics);
        }
      };
      label.setForegroundColor(SubComponentFigureFactory.PropertyFigure.SUB_UNIT_FG_COLOR);
      add(label);
    }
  }

  public void dispose() {}

  public boolean relocateDirectEditCellEditor(CellEditor cellEditor) {
    return false;
  }

  public IFigure getFigureForBorder() {
    return this;
  }
}
