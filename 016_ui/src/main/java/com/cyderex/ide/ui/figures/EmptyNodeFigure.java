/*
 * A figure that adds no painting and ignores model updates. It serves as its own content pane and
 * border figure, declines to relocate a direct-edit cell editor, and has nothing to release on
 * dispose.
 */
package com.cyderex.ide.ui.figures;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.ui.figures.IMFFigure;

import org.eclipse.draw2d.Figure;
import org.eclipse.draw2d.IFigure;
import org.eclipse.gef.GraphicalViewer;
import org.eclipse.jface.viewers.CellEditor;

public final class EmptyNodeFigure extends Figure implements IMFFigure {

  public final IFigure getContentPane() {
    return this;
  }
  
  public void update(IMFElement model, GraphicalViewer editPartViewer) {
    // nothing to do
  }
  
  public final boolean relocateDirectEditCellEditor(CellEditor cellEditor) {
    return false;
  }
  
  public void dispose() {
    // nothing to do
  }

  public final IFigure getFigureForBorder() {
    return getContentPane();
  }
}
