/*
 * When a selection changes, reads the parts selected in the grid graphical viewer and mirrors them
 * into the outline, the active graph editor and the pool tree, and highlights related elements in
 * the graph editor and the grid. Each selected part whose model is a WebML element is matched by
 * model object in each viewer's edit part registry. A syncing flag on the layout editor part
 * blocks re-entry while the other viewers change, and the finally block always clears it. When no
 * input page is set, it only hides the graph editor's highlight.
 */
package com.cyderex.ide.ui.grid.views;

import com.google.common.base.Preconditions;
import com.cyderex.commons.eclipse.gef.EditParts;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.ui.MFUIPlugin;
import com.cyderex.commons.mf.ui.editors.MFGraphEditor;
import com.cyderex.commons.mf.ui.editors.MFMultiEditor;
import com.cyderex.commons.mf.ui.editors.MFScrollingGraphicalViewer;
import com.cyderex.ide.model.IWebMLElement;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.eclipse.gef.EditPart;
import org.eclipse.gef.GraphicalEditPart;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.ui.IEditorPart;

final class GridGraphicalViewerSelectionSynchronizer implements ISelectionChangedListener {

  private final AbstractViewPageConfiguration<?> conf;
  private final LayoutViewerEditorPart fLayoutViewerEditorPart;

  public GridGraphicalViewerSelectionSynchronizer(AbstractViewPageConfiguration<?> conf) {
    this.conf = Preconditions.checkNotNull(conf);
    this.fLayoutViewerEditorPart = conf.layoutViewerEditorPart;
  }

  public void selectionChanged(SelectionChangedEvent event) {
    // The active multi-editor is preferred, and the layout part's own editor is the fallback;
    // anything that is not an MFMultiEditor ends the handling.
    IEditorPart editorPart = MFUIPlugin.getActiveMultiEditor();
    if (editorPart == null) {
      editorPart = fLayoutViewerEditorPart.getWebProjectEditor();
    }
    if (!(editorPart instanceof MFMultiEditor)) {
      return;
    }
    MFMultiEditor multiEditor = (MFMultiEditor) editorPart;
    // With no input page there is nothing to mirror. The graph editor's highlight is cleared and
    // the method returns, skipping the action update and handleSelectionChanged.
    if (fLayoutViewerEditorPart.getInputPage() == null) {
      MFGraphEditor graphEditor = ((MFMultiEditor) editorPart).getActiveGraphEditor();
      if (graphEditor != null) {
        MFScrollingGraphicalViewer viewer = graphEditor.getGraphicalViewer();
        if (viewer != null) {
          viewer.hideHighlightSelection();
        }
      }
      return;
    }
    // Setting selections below fires this listener again; the flag makes those nested calls return
    // at once.
    if (fLayoutViewerEditorPart.isSyncing()) {
      return;
    }
    try {
      fLayoutViewerEditorPart.setSyncingOn();

      MFGraphEditor graphEditor = multiEditor.getActiveGraphEditor();
      AbstractGridContentOutlinePage gridOutlinePage = conf.getGridOutlinePage();
      // Without a graph editor or an outline page no viewer is synced, but the actions and the
      // configuration are still notified below.
      if (graphEditor != null && gridOutlinePage != null) {
        List<?> editParts = conf.getGridGraphicalViewer().getSelectedEditParts();
        MFScrollingGraphicalViewer viewer = graphEditor.getGraphicalViewer();

        Map<Object, EditPart> outlineEditPartRegistry = EditParts.getEditPartRegistry(gridOutlinePage.getViewer());
        // The external graph viewer may be absent. Its registry then stays null, and each lookup
        // in it is skipped.
        Map<Object, GraphicalEditPart> viewerEditPartRegistry = viewer != null ? EditParts.getEditPartRegistry(viewer) : null;
        Map<Object, GraphicalEditPart> gridEditPartRegistry = conf.getGridGraphicalViewer() != null ? EditParts.getEditPartRegistry(conf.getGridGraphicalViewer()) : null;
        int size = editParts.size();
        List<Object> treeNodesToSelect = new ArrayList<Object>(size);
        List<EditPart> outlineEditPartsToSelect = new ArrayList<EditPart>(size);
        // highlighted in the external graph editor
        List<EditPart> graphEditPartsToHighlight = new ArrayList<EditPart>(size);
        // highlighted in the grid graphical viewer
        List<EditPart> gridGraphEditPartsToHighlight = new ArrayList<EditPart>();
        List<EditPart> graphEditPartsToSelect = new ArrayList<EditPart>(size);
        if (viewer != null) {
          viewer.getContents().refresh();
        }

        for (Iterator<?> iter = editParts.iterator(); iter.hasNext();) {
          EditPart editPart = (EditPart) iter.next();
          Object model = editPart.getModel();
          // Parts whose model is not a WebML element add nothing to any list.
          if (!(model instanceof IWebMLElement)) {
            continue;
          }
          IWebMLElement webMLElement = (IWebMLElement) model;
          EditPart newOutlineEditPart = outlineEditPartRegistry.get(model);
          if (newOutlineEditPart != null) {
            outlineEditPartsToSelect.add(newOutlineEditPart);
          }
          if (viewerEditPartRegistry != null) {
            EditPart ep = viewerEditPartRegistry.get(model);
            if (ep != null) {
              graphEditPartsToSelect.add(ep);
            }
          }
          // The pool node for the element becomes part of the pool tree's selection.
          Object poolNode = GridViewPageHelper.getPoolNodeToSelect(webMLElement);
          if (poolNode != null) {
            treeNodesToSelect.add(poolNode);
          }
          if (viewerEditPartRegistry != null) {
            // The web model element this one refers to is highlighted, not selected, in the graph
            // editor.
            Object navModel = GridViewPageHelper.getReferredWebModelElement(webMLElement);
            Object newGraphEditPart = navModel != null ? viewerEditPartRegistry.get(navModel) : null;
            if (newGraphEditPart != null) {
              graphEditPartsToHighlight.add((EditPart) newGraphEditPart);
            }
          }
          // from the grid model
          for (IMFElement child : GridViewPageHelper.getReferredChildrenLayoutElements(webMLElement)) {
            // The element itself is skipped, so only its other referred layout elements are
            // highlighted in the grid.
            if (webMLElement == child) {
              continue;
            }
            EditPart childEditPart = gridEditPartRegistry.get(child);
            if (childEditPart != null) {
              gridGraphEditPartsToHighlight.add(childEditPart);
            }
          }
        }
        // keep the outline selection untouched when the change comes from the outline
        if (!fLayoutViewerEditorPart.isSyncingFromOutline()) {
          gridOutlinePage.setSelection(new StructuredSelection(outlineEditPartsToSelect));
        }
        if (viewer != null) {
          viewer.setSelection(new StructuredSelection(graphEditPartsToSelect));
          viewer.showHighlightSelection(graphEditPartsToHighlight);
        }
        // highlight those from the grid model
        conf.getGridGraphicalViewer().showHighlightSelection(gridGraphEditPartsToHighlight);
        conf.getPoolTreeViewer().setSelectionProtected(new StructuredSelection(treeNodesToSelect));
      }

      // This runs whether or not any viewer was synced, and still inside the syncing window, so
      // the selections it causes do not re-enter.
      fLayoutViewerEditorPart.updateSelectionActions();
      conf.handleSelectionChanged(event);

    } finally {
      fLayoutViewerEditorPart.setSyncingOff();
    }
  }
}
