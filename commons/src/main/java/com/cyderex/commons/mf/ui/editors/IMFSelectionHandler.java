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
import com.cyderex.commons.mf.ui.tools.MFPanningSelectionTool;

/**
 * What a graph editor does with selections: which element it shows for a selected one, the
 * outline, the zoom and grid, navigation history data and the reaction to model changes.
 */
public interface IMFSelectionHandler {

	/** Whether the element is shown by the editor. */
	boolean belongsTo(IMFElement element, MFGraphEditor graphEditor);

	/** The element the editor must show to display the element, or null to keep the current one. */
	IMFElement computeNewGraphEditorInputElement(IMFElement element, IMFElement graphModel, IMFRootElement rootElement);

	/** The element at the root of the outline for the element shown. */
	IMFElement getOutlineRootModel(IMFElement editorModelElem);

	/** true, false, or null when the selection does not decide whether the graph panel shows. */
	Boolean requiresGraphPanel(MFGraphEditor graphEditor, ISelection selection);

	void fillNoGraphWorkArea(Composite noGraphWorkArea, MFGraphEditor graphEditor);

	void notifySelectionChanged(MFGraphEditor graphEditor, ISelection selection);

	void refresh(MFGraphEditor graphEditor, MFElementChangedEvent event);

	IContentOutlinePage getOutline(MFGraphEditor graphEditor, MFGraphContentOutlinePage outlinePage);

	MFPanningSelectionTool.MFSelectionToolHandler getSelectionToolHandler(MFGraphEditor graphEditor);

	QuickOutlineAction.IMFTreeNodeConfigProvider getQuickOutlineTreeNodeConfigProvider();

	int getLeftFloatingPaletteColumns();

	int getGridSpacing();

	void configureZoomManager(ZoomManager zoomManager, MFGraphEditor graphEditor);

	GridLayer createGridLayer(MFScalableFreeformRootEditPart rootEditPart);

	String getNavigationExtraInfo(MFGraphEditor graphEditor);

	void applyNavigationExtraInfo(MFGraphEditor graphEditor, MFNavigationLocationProvider.MFNavigationMarkerModel.ExtraInfo extraInfo);

	void handlePreGotoMarker(MFNavigationLocationProvider.MFNavigationMarkerModel navigationMarkerModel, MFGraphEditor graphEditor);

	void handlePostGotoMarker(MFNavigationLocationProvider.MFNavigationMarkerModel navigationMarkerModel, MFGraphEditor graphEditor);

	/** true when the handler did something after a deletion of the selected objects. */
	boolean performPostDeleteAction(List<?> selectedObjects, MFGraphEditor graphEditor);

	void dispose(MFGraphEditor graphEditor);
}
