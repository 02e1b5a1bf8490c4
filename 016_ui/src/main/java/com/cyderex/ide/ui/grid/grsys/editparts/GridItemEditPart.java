/*
 * Base class for the grid-system view's edit parts: it holds the page configuration, types the
 * model and figure through its generic parameters, and lets the model be set only once. The
 * configuration must be set before the model. Failing commands are logged and reported as
 * unavailable, connection anchors are always null, dragging uses a grid-item tracker, and the grid
 * helper is found through the parent chain.
 */
package com.cyderex.ide.ui.grid.grsys.editparts;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.cyderex.commons.eclipse.core.runtime.Logs;
import com.cyderex.commons.mf.ui.editors.MFScrollingGraphicalViewer;
import com.cyderex.ide.core.grid.GridHelper;
import com.cyderex.ide.ui.WRUIPlugin;
import com.cyderex.ide.ui.grid.grsys.views.GrSysViewPageConfiguration;

import java.util.List;

import org.eclipse.draw2d.ConnectionAnchor;
import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.Label;
import org.eclipse.draw2d.MarginBorder;
import org.eclipse.draw2d.geometry.Dimension;
import org.eclipse.gef.ConnectionEditPart;
import org.eclipse.gef.DragTracker;
import org.eclipse.gef.NodeEditPart;
import org.eclipse.gef.Request;
import org.eclipse.gef.RootEditPart;
import org.eclipse.gef.commands.Command;
import org.eclipse.gef.editparts.AbstractGraphicalEditPart;

public abstract class GridItemEditPart<M, F extends IFigure> extends AbstractGraphicalEditPart
    implements NodeEditPart, SelectableGraphicalEditPart, GridHelper.GridHelperProvider {
  /** The current configuration. */
  private GrSysViewPageConfiguration configuration;

  /**
   * Set the page configuration.
   * @param configuration The configuration.
   */
  final void setConfiguration(GrSysViewPageConfiguration configuration) {
    // A null argument makes this throw a NullPointerException.
    this.configuration = configuration;
    Preconditions.checkNotNull(getConfiguration());
  }

  /**
   * Get the page configuration.
   * @return The configuration.
   */
  public final GrSysViewPageConfiguration getConfiguration() {
    return configuration;
  }

  /**
   * Get the root edit part.
   * @return The root layout editor part, or null if the edit part is not
   *         currently attached.
   */
  public final GridRootEditPart getGridRootEditPart() {
    if (getParent() == null) {
      return null;
    }
    RootEditPart rootEditPart = getRoot();
    if (rootEditPart == null) {
      return null;
    }
    // Assumes the viewer's contents part is the grid root; contents of another type would throw
    // ClassCastException.
    return (GridRootEditPart) rootEditPart.getContents();
  }

  @Override
  @SuppressWarnings("unchecked")
  public final F getFigure() {
    return (F) super.getFigure();
  }

  @Override
  protected final F createFigure() {
    // Subclasses build their typed figure in doCreateFigure, which the unchecked cast in getFigure
    // relies on.
    return doCreateFigure();
  }

  abstract F doCreateFigure();

  /**
   * Get the corner dimension of the underlying figure shape.
   *
   * @return The corner dimension, or null if the figure is not shaped.
   */
  @Override
  public Dimension getCornerDimension() {
    return null;
  }

  @Override
  @SuppressWarnings("unchecked")
  public final M getModel() {
    return (M) super.getModel();
  }

  @Override
  public void setModel(Object model) {
    // Fails unless setConfiguration ran first.
    Preconditions.checkNotNull(getConfiguration());
    // Setting the same model again is ignored; a different model throws IllegalStateException.
    if (getModel() != null) {
      Preconditions.checkState(getModel() == model, "Cannot change the model of " + getClass().getSimpleName());
      Logs.logWarning("", WRUIPlugin.getDefault().getBundle());
      return;
    }
    super.setModel(model);
  }

  @Override
  public final MFScrollingGraphicalViewer getViewer() {
    return (MFScrollingGraphicalViewer) super.getViewer();
  }

  protected abstract List<?> getModelChildren();

  @Override
  public GridHelper getGridHelper() {
    // Asks the parent, so the helper comes from the nearest ancestor that overrides this method; a
    // parent that is not a GridItemEditPart ends the chain with null.
    if(getParent() instanceof GridItemEditPart) {
      return ((GridItemEditPart)getParent()).getGridHelper();
    } else {
      return null;
    }
  }
  
  @Override
  public DragTracker getDragTracker(Request request) {
    return new DragGridItemEditPartsTracker(this);
  }

  @Override
  public final Command getCommand(Request request) {
    try {
      // A failing edit policy is logged and yields null, which GEF treats as no command, so the
      // request is simply not executable.
      return super.getCommand(request);
    } catch (Throwable exception) {
      Logs.logError(exception, exception.getLocalizedMessage(), WRUIPlugin.getDefault().getBundle());
      return null;
    }
  }

  @Override
  public final ConnectionAnchor getSourceConnectionAnchor(ConnectionEditPart connection) {
    // These parts take part in no connections, so all four anchor methods return null.
    return null;
  }

  @Override
  public final ConnectionAnchor getSourceConnectionAnchor(Request request) {
    return null;
  }

  @Override
  public final ConnectionAnchor getTargetConnectionAnchor(ConnectionEditPart connection) {
    return null;
  }

  @Override
  public final ConnectionAnchor getTargetConnectionAnchor(Request request) {
    return null;
  }

  /**
   * Create a standard tooltip figure for a given label string.
   * @param toolTipInfo An informative string.
   * @return A tooltip figure.
   */
  public static final IFigure createLabelToolTipFigure(String toolTipInfo) {
    // Null text becomes an empty label, with a 3-pixel margin on every side.
    Label label = new Label(Strings.nullToEmpty(toolTipInfo));
    label.setBorder(new MarginBorder(3));
    return label;
  }
}
