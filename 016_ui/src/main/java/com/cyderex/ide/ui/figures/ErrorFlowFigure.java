/*
 * Flow figure drawn in a fixed color handed to the superclass, with no per-model update because
 * `doUpdateFigure` is empty.
 */
package com.cyderex.ide.ui.figures;

import com.cyderex.ide.model.IErrorFlow;

import org.eclipse.gef.EditPartViewer;
import org.eclipse.swt.graphics.Color;

public class ErrorFlowFigure extends AbstractActionFlowFigure<IErrorFlow> {
  static final Color COLOR = new Color(null, 204, 0, 0);

  public ErrorFlowFigure() {
    super(COLOR);
  }

  @Override
  protected void doUpdateFigure(IErrorFlow flow, EditPartViewer editPartViewer) {}

}
