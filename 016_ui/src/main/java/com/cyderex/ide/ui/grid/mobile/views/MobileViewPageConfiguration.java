/*
 * Configures the mobile layout view page: it registers under the "mobile" key and supplies a root
 * edit part with its own handle and highlight layers, the edit part factory for the graphical
 * viewer, and the outline page. It finds a free grid location by asking the edit part of the
 * current input page for its GridHelper. Custom actions, tree double-click handling and header
 * toolbar entries are left empty.
 */
package com.cyderex.ide.ui.grid.mobile.views;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.ui.editors.MFGraphEditor;
import com.cyderex.commons.mf.ui.editors.MFScalableFreeformRootEditPart;
import com.cyderex.ide.core.grid.GridHelper;
import com.cyderex.ide.core.grid.managers.MobileLayoutSystem;
import com.cyderex.ide.model.IWebMLElement;
import com.cyderex.ide.ui.editors.WebProjectEditor;
import com.cyderex.ide.ui.grid.mobile.editparts.MobileViewEditPartFactory;
import com.cyderex.ide.ui.grid.views.AbstractGridContentOutlinePage;
import com.cyderex.ide.ui.grid.views.AbstractViewPageConfiguration;
import com.cyderex.ide.ui.grid.views.LayoutViewerEditorPart;

import org.eclipse.draw2d.FreeformLayer;
import org.eclipse.gef.EditPartFactory;
import org.eclipse.gef.editparts.ScalableFreeformRootEditPart;
import org.eclipse.gef.ui.actions.ActionRegistry;
import org.eclipse.jface.action.ToolBarManager;

public final class MobileViewPageConfiguration extends AbstractViewPageConfiguration<MobileLayoutSystem> {

  public MobileViewPageConfiguration(LayoutViewerEditorPart layoutViewPart, MFGraphEditor graphEditor) {
    // The "mobile" key and the true flag are passed to the base configuration, which decides what
    // they control.
    super("mobile", layoutViewPart, graphEditor, true);
  }

  /**
   * Anonymous root edit part that overrides only the two layer factory methods, so handles and
   * highlights are drawn on the plain freeform layers below.
   */
  public ScalableFreeformRootEditPart createRootEditPart() {
    return new MFScalableFreeformRootEditPart() {
      protected IHandleLayer createHandleLayer() {
        return new HandleLayer();
      }

      protected IHightlightLayer createHightlightLayer() {
        return new HightlightLayer();
      }
    };
  }

  /**
   * Plain freeform layer marked as the handle layer; toString adds a " [Handle Layer]" suffix so
   * it can be told apart from the highlight layer in debug output.
   */
  private static final class HandleLayer extends FreeformLayer implements MFScalableFreeformRootEditPart.IHandleLayer {

    public String toString() {
      return new StringBuilder(String.valueOf(super.toString())).append(" [").append("Handle Layer").append("]")
          .toString();
    }

  }

  /**
   * Same as HandleLayer but tagged " [Highlight Layer]" and implementing the highlight layer
   * interface.
   */
  private static final class HightlightLayer extends FreeformLayer implements
      MFScalableFreeformRootEditPart.IHightlightLayer {

    public String toString() {
      return (new StringBuilder(String.valueOf(super.toString()))).append(" [").append("Highlight Layer").append("]")
          .toString();
    }

  }

  @Override
  public EditPartFactory createGridGraphicalViewerEditPartFactory() {
    return new MobileViewEditPartFactory(this);
  }

  /**
   * Each call creates a new tree viewer for the new outline page.
   */
  public AbstractGridContentOutlinePage doCreateGridOutlinePage() {
    return new MobileContentOutlinePage(this, new DefaultGridGraphTreeViewer(), layoutViewerEditorPart.getWebProjectEditor());
  }

  public void initCustomActions(ActionRegistry registry, WebProjectEditor part) {
  }

  public void handleTreeDoubleClick() {
  }

  @Override
  public IMFElement getFirstFreeLocation(IMFElement modelElement) {
    // GEF's edit part registry maps model objects to their edit parts, so this looks up the edit
    // part drawn for the editor's input page; that edit part must exist and implement
    // GridHelperProvider, or the cast or the next call throws.
    GridHelper.GridHelperProvider gridHelperProvider = (GridHelper.GridHelperProvider) getGridGraphicalViewer().getEditPartRegistry().get(
        layoutViewerEditorPart.getInputPage());
    // The element passed in must be an IWebMLElement, because it is cast before the helper
    // searches for the first free location.
    return gridHelperProvider.getGridHelper().getFirstFreeLocation((IWebMLElement) modelElement);
  }

  protected void fillHeaderToolBar(ToolBarManager toolBarManager, ActionRegistry registry) {
  }

}
