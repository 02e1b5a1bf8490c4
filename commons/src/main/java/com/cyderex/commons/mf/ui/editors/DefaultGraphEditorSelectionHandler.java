package com.cyderex.commons.mf.ui.editors;

import java.util.List;

import org.eclipse.gef.editparts.GridLayer;
import org.eclipse.gef.editparts.ZoomManager;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.views.contentoutline.IContentOutlinePage;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.commons.mf.MFElementChangedEvent;
import com.cyderex.commons.mf.ui.actions.QuickOutlineAction;
import com.cyderex.commons.mf.ui.figures.IGridableFigure;
import com.cyderex.commons.mf.ui.tools.MFPanningSelectionTool;

/**
 * Selection handling of a graph editor: an element belongs to the editor when the editor's input
 * element is one of its ancestors; the outline and the graph panel are always shown.
 */
public class DefaultGraphEditorSelectionHandler implements IMFSelectionHandler {

	private final boolean showOutline;

	private final boolean showGraphPanel;

	public DefaultGraphEditorSelectionHandler(boolean showOutline, boolean showGraphPanel) {
		this.showOutline = showOutline;
		this.showGraphPanel = showGraphPanel;
	}

	public boolean isShowOutline() {
		return showOutline;
	}

	public boolean belongsTo(IMFElement element, MFGraphEditor graphEditor) {
		IMFElement input = graphEditor.getGraphEditorInputElement();
		for (IMFElement e = element; e != null; e = e.getParentElement()) {
			if (e == input) {
				return true;
			}
		}
		return false;
	}

	public IMFElement computeNewGraphEditorInputElement(IMFElement element, IMFElement graphModel,
			IMFRootElement rootElement) {
		return graphModel;
	}

	/** The special kind of the element as the editor's input, for which the palette shows only some entries; null: none. */
	public com.cyderex.commons.mf.ui.palette.ISpecialInputElementType getSpecialInputElementType(
			IMFElement newGraphEditorInputElement) {
		return null;
	}

	/** The element to select in the diagram for the element (itself by default). */
	public IMFElement getParentForSelection(IMFElement elem) {
		return elem;
	}

	public IMFElement getOutlineRootModel(IMFElement editorModelElem) {
		return editorModelElem;
	}

	public Boolean requiresGraphPanel(MFGraphEditor graphEditor, ISelection selection) {
		return Boolean.valueOf(showGraphPanel);
	}

	public final void fillNoGraphWorkArea(Composite noGraphWorkArea, MFGraphEditor graphEditor) {
		doFillNoGraphWorkArea(noGraphWorkArea, graphEditor);
	}

	protected void doFillNoGraphWorkArea(Composite noGraphWorkArea, MFGraphEditor graphEditor) {
	}

	/** Nothing by default; a subclass that overrides it calls its hook doNotifySelectionChanged itself. */
	public void notifySelectionChanged(MFGraphEditor graphEditor, ISelection selection) {
	}

	protected void doNotifySelectionChanged(MFGraphEditor graphEditor, ISelection selection) {
	}

	/** Refreshes the diagram after a model change. */
	public void refresh(MFGraphEditor graphEditor, MFElementChangedEvent event) {
		if (graphEditor.getGraphicalViewer() != null && graphEditor.getGraphicalViewer().getContents() != null) {
			graphEditor.getGraphicalViewer().getContents().refresh();
		}
	}

	public IContentOutlinePage getOutline(MFGraphEditor graphEditor, MFGraphContentOutlinePage outlinePage) {
		return showOutline ? outlinePage : null;
	}

	public MFPanningSelectionTool.MFSelectionToolHandler getSelectionToolHandler(MFGraphEditor graphEditor) {
		return null;
	}

	public QuickOutlineAction.IMFTreeNodeConfigProvider getQuickOutlineTreeNodeConfigProvider() {
		return null;
	}

	public int getLeftFloatingPaletteColumns() {
		return 1;
	}

	public int getGridSpacing() {
		return IGridableFigure.DEFAULT_GRID_SPACING;
	}

	public void configureZoomManager(ZoomManager zoomManager, MFGraphEditor graphEditor) {
	}

	public GridLayer createGridLayer(MFScalableFreeformRootEditPart rootEditPart) {
		return new GridLayer();
	}

	public String getNavigationExtraInfo(MFGraphEditor graphEditor) {
		return null;
	}

	public void applyNavigationExtraInfo(MFGraphEditor graphEditor,
			MFNavigationLocationProvider.MFNavigationMarkerModel.ExtraInfo extraInfo) {
	}

	public void handlePreGotoMarker(MFNavigationLocationProvider.MFNavigationMarkerModel navigationMarkerModel,
			MFGraphEditor graphEditor) {
	}

	public void handlePostGotoMarker(MFNavigationLocationProvider.MFNavigationMarkerModel navigationMarkerModel,
			MFGraphEditor graphEditor) {
	}

	public boolean performPostDeleteAction(List<?> selectedObjects, MFGraphEditor graphEditor) {
		return false;
	}

	public void dispose(MFGraphEditor graphEditor) {
	}

	/** The page's Delete: asks before it deletes the selection of the viewer (or of the page when null). */
	public com.cyderex.commons.mf.ui.actions.ConfirmDeleteAction createConfirmDeleteAction(MFGraphEditor graphEditor,
			org.eclipse.gef.EditPartViewer viewer) {
		return new com.cyderex.commons.mf.ui.actions.ConfirmDeleteAction(graphEditor, viewer);
	}

	/** The command deleting the elements (subclasses add what a deletion also changes). */
	public com.cyderex.commons.mf.ui.commands.DeleteCommand createDeleteCommand(MFGraphEditor graphEditor,
			java.util.Set<IMFElement> modelElems, org.eclipse.gef.EditPartViewer viewer) {
		com.cyderex.commons.mf.ui.commands.DeleteCommand command = new com.cyderex.commons.mf.ui.commands.DeleteCommand(modelElems);
		command.setEditor(graphEditor);
		command.setEditPartViewer(viewer);
		return command;
	}

	/** The manager fading the figures the selection leaves out; null for none. */
	public AlphaFigureManager createAlphaFigureManager(MFGraphEditor graphEditor) {
		return null;
	}

	/** A handle layer zooming with the diagram; null keeps the unzoomed one. */
	public MFScalableFreeformRootEditPart.IHandleLayer createHandleLayer() {
		return null;
	}

	/** A highlight layer zooming with the diagram; null for none. */
	public MFScalableFreeformRootEditPart.IHightlightLayer createHightlightLayer() {
		return null;
	}
}
