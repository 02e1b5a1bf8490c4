/*
 * Base for actions shown as buttons in a graph editor's top toolbar; they reach the editor and its
 * connection filter manager through an ITopToolBarContributor. setButtonControl attaches the
 * button control after construction and also sizes it. The action counts as enabled only while
 * that control exists and is not disposed. dispose releases the control and the helper, after
 * which the instance can no longer be used.
 */
package com.cyderex.ide.ui.actions;

import com.cyderex.commons.eclipse.core.runtime.Logs;
import com.cyderex.commons.mf.ui.editors.AlphaConnectionFilterManager;
import com.cyderex.commons.mf.ui.editors.AlphaFigureManager;
import com.cyderex.commons.mf.ui.editors.ITopToolBarContributor;
import com.cyderex.commons.mf.ui.editors.MFGraphEditor;
import com.cyderex.ide.ui.WRUIPlugin;
import com.cyderex.ide.ui.editors.AbstractWebMLAlphaFigureManager;

import org.eclipse.core.runtime.Assert;
import org.eclipse.jface.action.Action;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

public abstract class AbstractFilterMenuAction extends Action {
  private ITopToolBarContributor helper;
  private Control buttonCtrl;
  /**
   * Editor captured at construction; dispose asserts that the helper still reports the same one.
   */
  private MFGraphEditor graphEditor;
  /**
   * This is constant true, so applyVisibileState always uses getWidthHint.
   */
  private final boolean visibileState = true;

  protected final ITopToolBarContributor getHelper() {
    return helper;
  }

  public AbstractFilterMenuAction(ITopToolBarContributor helper, String toolTip) {
    this.helper = helper;
    setToolTipText(toolTip);
    graphEditor = helper.getGraphEditor();
  }

  public void setButtonControl(Control buttonCtrl) {
    this.buttonCtrl = buttonCtrl;
    applyVisibileState();
  }

  protected final Control getButtonCtrl() {
    return buttonCtrl;
  }

  /**
   * Toggles the button
   */
  protected final void toggleButton(boolean state) {
    try {
      // Stores the checked flag as data on the control, then fully redraws the grandparent
      // composite so the new state shows; any failure is only logged.
      getButtonCtrl().setData(MFGraphEditor.GRAPH_TOOL_BAR_BUTTON_CHECKED, new Boolean(state));
      Composite parent = getButtonCtrl().getParent().getParent();
      Rectangle bounds = parent.getBounds();
      parent.redraw(0, 0, bounds.width, bounds.height, true);
    } catch (Throwable e) {
      Logs.logError(e, e.getLocalizedMessage(), WRUIPlugin.getDefault().getBundle());
    }
  }

  protected final MFGraphEditor getGraphEditor() {
    return helper.getGraphEditor();
  }

  public final AlphaConnectionFilterManager getFilterManager() {
    try {
      AlphaFigureManager alphaFigureManager = getGraphEditor().getAlphaFigureManager();

      // Logs the failure and returns null when the editor's figure manager is not an
      // AbstractWebMLAlphaFigureManager or any lookup fails.
      return ((AbstractWebMLAlphaFigureManager) alphaFigureManager).getFilterManager();
    } catch (Throwable e) {
      Logs.logError(e, e.getLocalizedMessage(), WRUIPlugin.getDefault().getBundle());
    }
    return null;
  }

  @Override
  public final boolean isEnabled() {
    // enabled only while the button control is alive
    if (buttonCtrl == null || buttonCtrl.isDisposed()) {
      return false;
    }
    return true;
  }

  @Override
  public abstract void run();

  public final void dispose() {
    try {
      doDispose();
    } catch (Throwable e) {
      Logs.logError(e, e.getLocalizedMessage(), WRUIPlugin.getDefault().getBundle());
    }
    buttonCtrl = null;

    // dispose must be called only once: helper is cleared below, so a second call would fail in
    // getGraphEditor.
    Assert.isTrue(graphEditor == getGraphEditor());
    helper = null;
    graphEditor = null;
  }

  /**
   * Override to clean-up before disposing.
   */
  protected void doDispose() {
  }

  /**
   * @return the width
   */
  protected int getWidthHint() {
    return MFGraphEditor.TOP_BUTTONS_SIZE.x;
  }

  /**
   * Set some low-level state based on action state
   */
  private final void applyVisibileState() {
    // The control must use GridData layout data, or this cast throws.
    GridData gd = (GridData) buttonCtrl.getLayoutData();

    int oldWidthHint = gd.widthHint;
    gd.widthHint = visibileState ? getWidthHint() : 0;
    // The parent is laid out again only when the width hint actually changed, for example from 0
    // to the button width.
    if (oldWidthHint != gd.widthHint)
      buttonCtrl.getParent().layout();
  }

}
