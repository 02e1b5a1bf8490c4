/*
 * Supplies the GEF edit part for a toolbar model element in the mobile grid editor, drawing it as
 * a white, opaque freeform layer with an inner grid-laid-out content pane. The edit part exposes
 * that inner pane as its content pane, so any child figures would go there, but it reports no
 * model children. When the model is a panel-like element, setting the model also builds a
 * GridHelper over it, which callers reach through getGridHelper.
 */
package com.cyderex.ide.ui.grid.mobile.editparts;

import com.google.common.collect.Lists;
import com.cyderex.ide.core.grid.GridHelper;
import com.cyderex.ide.model.IGenericPanelLike;
import com.cyderex.ide.model.IToolbar;

import java.util.List;

import org.eclipse.draw2d.ColorConstants;
import org.eclipse.draw2d.Figure;
import org.eclipse.draw2d.FreeformLayer;
import org.eclipse.draw2d.FreeformLayout;
import org.eclipse.draw2d.GridLayout;
import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.geometry.Rectangle;
import org.eclipse.gef.EditPart;
import org.eclipse.gef.EditPolicy;
import org.eclipse.gef.editpolicies.RootComponentEditPolicy;

final class ToolbarEditPart extends GridItemEditPart<IToolbar, ToolbarEditPart.ToolbarFigure> {
  
  /**
   * Built in setModel only for IGenericPanelLike models; for any other model it stays null and
   * getGridHelper returns null.
   */
  private GridHelper gridHelper;

  public ToolbarEditPart() {
  }

  protected ToolbarFigure doCreateFigure() {
    return new ToolbarFigure();
  }

  public IFigure getContentPane() {
    return getFigure().getContentPane();
  }

  /**
   * A fresh empty list means GEF creates no child edit parts for this toolbar, whatever the model
   * contains.
   */
  protected List<?> getModelChildren() {
    return Lists.newArrayList();
  }

  protected final void createEditPolicies() {
    installEditPolicy(EditPolicy.COMPONENT_ROLE, new RootComponentEditPolicy());
    // Passing null for the selection feedback role means no policy is installed under that key.
    installEditPolicy(EditPolicy.SELECTION_FEEDBACK_ROLE, null);
  }
  
  @Override
  public void setModel(Object model) {
    super.setModel(model);
    // The helper is rebuilt on every setModel call, so it always wraps the latest panel-like
    // model.
    if (model instanceof IGenericPanelLike) {
      this.gridHelper = new GridHelper((IGenericPanelLike) model);
    }
  }
  
  @Override
  public GridHelper getGridHelper() {
    return gridHelper;
  }
  
  @Override
  public void setParent(EditPart parent) {
    super.setParent(parent);
  }

  /**
   * Freeform root figure whose only child is the content pane, positioned by the FreeformLayout.
   */
  static final class ToolbarFigure extends FreeformLayer {

    private IFigure contentPane;

    public ToolbarFigure() {
      setLayoutManager(new FreeformLayout());
      setOpaque(true);
      setBackgroundColor(ColorConstants.white);
      contentPane = new Figure();
      GridLayout gridLayout = new GridLayout();
      // Two columns, 6-pixel margins and 2-pixel gaps between cells, so child figures fill left to
      // right and wrap every second one.
      gridLayout.numColumns = 2;
      gridLayout.marginWidth = 6;
      gridLayout.marginHeight = 6;
      gridLayout.horizontalSpacing = 2;
      gridLayout.verticalSpacing = 2;
      contentPane.setLayoutManager(gridLayout);
      // Width and height of -1 tell the XY-style freeform layout to size the pane to its preferred
      // size, with its top-left corner at (10, 10).
      add(contentPane, new Rectangle(10, 10, -1, -1));
    }

    public IFigure getContentPane() {
      return contentPane;
    }

  }

}
