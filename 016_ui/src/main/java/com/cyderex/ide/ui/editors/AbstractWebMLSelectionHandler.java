/*
 * Drives selection handling for the WebML graph editors. When the active graph editor's selection
 * changes, it highlights on the diagram the nearest drawn ancestor of each outline-tree selection
 * and swaps border figures on highlighted connections. It then passes the selection on to the base
 * handler, a subclass hook and the layout viewer. The set of parts left highlighted is kept
 * between calls so that the next call can undo it first. Static helpers walk the model's parent
 * chain to pick the element a graph editor opens as input, the definitions bag preferred for
 * module containers, and the XPath that identifies an editor.
 */
package com.cyderex.ide.ui.editors;

import com.google.common.base.Preconditions;
import com.cyderex.commons.eclipse.core.runtime.Logs;
import com.cyderex.commons.eclipse.ui.Workbenches;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.ui.MFUIRegistry;
import com.cyderex.commons.mf.ui.editors.DefaultGraphEditorSelectionHandler;
import com.cyderex.commons.mf.ui.editors.IDefaultGraphicalBorderEditPart;
import com.cyderex.commons.mf.ui.editors.MFEditorHelper;
import com.cyderex.commons.mf.ui.editors.MFGraphEditor;
import com.cyderex.commons.mf.ui.editors.MFGraphTreeViewer;
import com.cyderex.commons.mf.ui.editors.MFMultiEditor;
import com.cyderex.commons.mf.ui.editors.MFScalableFreeformRootEditPart;
import com.cyderex.commons.mf.ui.editors.MFScrollingGraphicalViewer;
import com.cyderex.commons.mf.ui.editpolicies.IBorderFigureEditPolicy;
import com.cyderex.commons.startup.commons.MFDebugHelper;
import com.cyderex.ide.model.IActionDefinition;
import com.cyderex.ide.model.IActionDefinitionsBag;
import com.cyderex.ide.model.IAppView;
import com.cyderex.ide.model.IDefinitionsBag;
import com.cyderex.ide.model.IDomainModel;
import com.cyderex.ide.model.ILayoutViewer;
import com.cyderex.ide.model.IModuleDefinition;
import com.cyderex.ide.model.IModuleDefinitionContainer;
import com.cyderex.ide.model.IModuleDefinitionsBag;
import com.cyderex.ide.model.IServiceView;
import com.cyderex.ide.model.ISiteView;
import com.cyderex.ide.model.IWebMLElement;
import com.cyderex.ide.model.IWebView;
import com.cyderex.ide.ui.WRUIPlugin;
import com.cyderex.ide.ui.grid.views.GridViewHelper;
import com.cyderex.ide.ui.grid.views.LayoutViewerEditorPart;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;

import org.apache.commons.lang.StringUtils;
import org.eclipse.gef.EditPart;
import org.eclipse.gef.EditPartViewer;
import org.eclipse.gef.GraphicalEditPart;
import org.eclipse.gef.editparts.AbstractConnectionEditPart;
import org.eclipse.gef.editparts.GridLayer;
import org.eclipse.gef.editparts.ZoomManager;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.StructuredSelection;

public abstract class AbstractWebMLSelectionHandler extends
        DefaultGraphEditorSelectionHandler {
    public AbstractWebMLSelectionHandler() {
        super(true, true);
    }

    /**
     * Zoom options offered besides the numeric levels: fit the whole diagram, its width, or its
     * height. The list is filled once in the static block and shared by every handler.
     */
    private static final List<String> ZOOM_LEVEL_CONTRIBUTIONS =
            new ArrayList<String>(3);
    static {
        ZOOM_LEVEL_CONTRIBUTIONS.add(ZoomManager.FIT_ALL);
        ZOOM_LEVEL_CONTRIBUTIONS.add(ZoomManager.FIT_WIDTH);
        ZOOM_LEVEL_CONTRIBUTIONS.add(ZoomManager.FIT_HEIGHT);

    }
    /**
     * Fourteen zoom factors from 10% to 500%, where 1.0 is actual size, handed unchanged to each
     * zoom manager in configureZoomManager.
     */
    private static final double[] ZOOM_LEVELS = new double[] { 0.1, 0.25,
            0.35, 0.5, 0.75, 0.8, 0.9, 1.0, 1.5, 2.0, 2.5, 3.0, 4.0, 5.0 };

    /**
     * Fixed at 5 for every subclass, since the method is final.
     */
    public final int getGridSpacing() {
        return 5;
    }

    /**
     * Edit parts left highlighted by the previous selection change. The next change removes them
     * from the viewer's highlight and drops their connection border figures before adding new
     * ones. It is cleared on dispose so no parts of a closed editor are kept.
     */
    private final Collection<GraphicalEditPart> lastEditPartsToHightlight =
            new HashSet<GraphicalEditPart>();

    @Override
    public void dispose(MFGraphEditor graphEditor) {
        lastEditPartsToHightlight.clear();
        super.dispose(graphEditor);
    }

    /**
     * Only the editor that its multi-editor reports as active updates highlighting and the layout
     * viewer. Selection events from other editors still reach the base handler and the subclass
     * hook.
     */
    @Override
    public final void notifySelectionChanged(MFGraphEditor graphEditor,
            ISelection selection) {
        MFGraphEditor activeGraphEditor = null;
        // Any failure while finding the active editor, including a null graphEditor, leaves
        // activeGraphEditor null, and that skips every active-editor branch below.
        try {
            activeGraphEditor =
                    graphEditor.getMultiEditor().getActiveGraphEditor();
        } catch (Throwable err) {
        	// Do Nothing
        }

        if (graphEditor != null && activeGraphEditor == graphEditor) {
            Collection<GraphicalEditPart> editPartsToHightlight = null;

            MFScrollingGraphicalViewer editPartViewer =
                    graphEditor.getGraphicalViewer();
            // Only a non-empty structured selection produces new highlights. Any other selection
            // leaves editPartsToHightlight null, so the steps below just clear the previous
            // highlight.
            if (selection instanceof StructuredSelection
                    && !selection.isEmpty()) {
                editPartsToHightlight =
                        getElementsToHighlight(activeGraphEditor,
                                (StructuredSelection) selection);
            }

            Collection<EditPart> currentHighlightedEditParts =
                    editPartViewer.getCurrentHighlightedEditParts();
            // Works on a copy, so the edits below touch only this set, which is then applied
            // through showHighlightSelection; a null result becomes an empty set.
            currentHighlightedEditParts =
                    currentHighlightedEditParts != null ? new HashSet<EditPart>(
                            currentHighlightedEditParts)
                            : new HashSet<EditPart>();

            // Undoes the previous call: the parts it recorded leave the highlight, and connection
            // parts with a border policy lose the border figure added for them.
            if (!lastEditPartsToHightlight.isEmpty()
                    && currentHighlightedEditParts != null) {
                currentHighlightedEditParts
                        .removeAll(lastEditPartsToHightlight);

                for (GraphicalEditPart grEditPart: lastEditPartsToHightlight) {
                    if (grEditPart instanceof AbstractConnectionEditPart
                            && grEditPart instanceof IDefaultGraphicalBorderEditPart) {
                        IBorderFigureEditPolicy editPolicy =
                                ((IDefaultGraphicalBorderEditPart) grEditPart)
                                        .getBorderFigureEditPolicy();
                        if (editPolicy != null) {
                            editPolicy.removeOldBorderFigure();
                        }
                    }
                }
            }

            // New highlights: connection parts also get a border figure, and every part joins the
            // set shown.
            if (editPartsToHightlight != null
                    && !editPartsToHightlight.isEmpty()) {
                for (GraphicalEditPart grEditPart: editPartsToHightlight) {
                    if (grEditPart instanceof AbstractConnectionEditPart
                            && grEditPart instanceof IDefaultGraphicalBorderEditPart) {
                        IBorderFigureEditPolicy editPolicy =
                                ((IDefaultGraphicalBorderEditPart) grEditPart)
                                        .getBorderFigureEditPolicy();
                        if (editPolicy != null) {
                            editPolicy.addNewBorderFigure();
                        }

                    }
                    currentHighlightedEditParts.add(grEditPart);
                }
            }
            editPartViewer
                    .showHighlightSelection(currentHighlightedEditParts);
            // Records the new parts and also every graphical part now shown, so the next selection
            // change removes all of them, including highlights this call did not add.
            lastEditPartsToHightlight.clear();
            if (editPartsToHightlight != null) {
                lastEditPartsToHightlight.addAll(editPartsToHightlight);
            }
            if (currentHighlightedEditParts != null) {
                for (EditPart ep: currentHighlightedEditParts) {
                    if (ep instanceof GraphicalEditPart) {
                        lastEditPartsToHightlight.add((GraphicalEditPart) ep);
                    }
                }
            }
        }

        super.notifySelectionChanged(graphEditor, selection);
        doNotifySelectionChanged(graphEditor, selection);
        // Pushes the selection to the layout viewer only when this multi-editor is also the
        // workbench's active editor. Layout-viewer handlers take part only when
        // LayoutViewerEditorPart.EXPERIMENT is set.
        if (graphEditor != null && activeGraphEditor == graphEditor
                && Workbenches.getActiveEditor() == graphEditor.getMultiEditor()
                && (LayoutViewerEditorPart.EXPERIMENT 
                || !(this instanceof LayoutViewerEditorSelectionHandler)))
        {
            GridViewHelper.updateLayoutViewerEditorSelection(selection,
                    graphEditor.getMultiEditor());
        }
        // The cast requires that a LayoutViewerEditorSelectionHandler serves only
        // LayoutViewerEditor instances; any other editor type fails with a ClassCastException.
        if (graphEditor != null && activeGraphEditor == graphEditor
                && this instanceof LayoutViewerEditorSelectionHandler)
        {
            ((LayoutViewerEditorSelectionHandler) this)
                    .preselectSingleLayoutComponent((LayoutViewerEditor)graphEditor);
        }
    }

    /**
     * Empty hook called on every selection change after the base handler, whether or not the
     * editor is active.
     */
    protected void doNotifySelectionChanged(MFGraphEditor graphEditor,
            ISelection selection) {
    }

    /**
     * Maps outline-tree selections to diagram parts. Items whose viewer is not an
     * MFGraphTreeViewer are ignored, so diagram selections are never re-highlighted. It returns an
     * empty set rather than null.
     */
    private static final Collection<GraphicalEditPart> getElementsToHighlight(
            MFGraphEditor graphEditor, StructuredSelection selection) {
        Collection<GraphicalEditPart> graphicalEditPartsToHightlight =
                new HashSet<GraphicalEditPart>();
        Map<?, ?> editPartRegistry =
                graphEditor.getGraphicalViewer().getEditPartRegistry();
        IMFElement graphEditorInputElement =
                graphEditor.getGraphEditorInputElement();
        for (Iterator<?> iterator = selection.iterator(); iterator.hasNext();) {
            Object obj = iterator.next();
            if (obj instanceof EditPart) {
                EditPart editPart = (EditPart) obj;
                Object model = editPart.getModel();
                EditPartViewer viewer =null;
                // If getViewer throws, the error is logged only in debug mode, and the item is
                // skipped because viewer stays null.
                try {
                    viewer = editPart.getViewer();
                } catch (Throwable ex) {
                    if (MFDebugHelper.ENABLED) {
                        Logs.logError(ex, "Viewer not found for '" //$NON-NLS-1$
                                + StringUtils.abbreviate(
                                        String.valueOf(model).replace('\n', ' '), 200),
                                WRUIPlugin.getDefault().getBundle());
                    }
                }

                if (viewer instanceof MFGraphTreeViewer) {
                    Object graphEditPart = null;
                    // Climbs from the selected model through its parents until one has a part in
                    // the diagram's registry. It stops at the editor's own input element, which is
                    // never highlighted. Example: an outline node with no diagram figure, whose
                    // parent has one, resolves to the parent's part.
                    while (graphEditPart == null && model instanceof IMFElement) {
                        if (model != graphEditorInputElement) {
                            graphEditPart = editPartRegistry.get(model);
                            if (graphEditPart == null) {
                                model =
                                        ((IMFElement) model)
                                                .getParentElement();
                            }
                        } else {
                            break;
                        }
                    }
                    // Added only when the climb went up at least one level; an element drawn by
                    // its own diagram part adds nothing here.
                    if (graphEditPart instanceof GraphicalEditPart
                            && (model != editPart.getModel())) {
                        graphicalEditPartsToHightlight
                                .add((GraphicalEditPart) graphEditPart);
                    }
                }
            }
        }

        return graphicalEditPartsToHightlight;
    }

    /**
     * @return the outlineRootModel
     */
    public final IMFElement getOutlineRootModel(IMFElement editorModelElem) {
        // Uses the computed editor input as the outline root. For a module-definition container it
        // uses the bag chosen by computePreferredDefinitionsBag instead, which may be the bag its
        // open editor shows.
        _GraphEditorInputInfo graphEditorInputInfo =
                computeGraphEditorInput(editorModelElem);
        if (graphEditorInputInfo.outlineRootModel instanceof IDefinitionsBag &&
        		graphEditorInputInfo.parent instanceof IModuleDefinitionContainer){
        	return computePreferredDefinitionsBag((IDefinitionsBag) graphEditorInputInfo.outlineRootModel, (IModuleDefinitionContainer) graphEditorInputInfo.parent);
    	} else {
    		return graphEditorInputInfo.outlineRootModel;
    	}
    }

    /**
     * Choice order: first, the definitions bag shown by the active graph editor of the container's
     * multi-editor. Next, the project's module definitions bag if selectSingleElement finds a
     * ContentModuleDefinition or HybridModuleDefinition, or its action definitions bag if it finds
     * an ActionDefinition. Otherwise outlineRootModel is used, which also applies when the chosen
     * project bag is null.
     */
    @Nonnull
    public static IDefinitionsBag computePreferredDefinitionsBag(@Nonnull IDefinitionsBag outlineRootModel, @Nonnull IModuleDefinitionContainer moduleDefinitionContainer){
    	Preconditions.checkNotNull(outlineRootModel);
    	Preconditions.checkNotNull(moduleDefinitionContainer);
    	MFMultiEditor multiEditor = MFEditorHelper.getMFMultiEditorFor(moduleDefinitionContainer);
    	MFGraphEditor activeGraphEditor = multiEditor != null? multiEditor.getActiveGraphEditor(): null;
		IMFElement activeGraphEditorElement = activeGraphEditor != null? activeGraphEditor.getGraphEditorElement(): null;
		if (activeGraphEditorElement instanceof IDefinitionsBag){
			return (IDefinitionsBag) activeGraphEditorElement;
		}
    	Object definitionsBag = null;
    	if (moduleDefinitionContainer.selectSingleElement("ContentModuleDefinition") != null
	    		|| moduleDefinitionContainer.selectSingleElement("HybridModuleDefinition") != null){
    		definitionsBag = moduleDefinitionContainer.getWebProject().getModuleDefinitionsBag();
    	} else if (moduleDefinitionContainer.selectSingleElement("ActionDefinition") != null){
    		definitionsBag = moduleDefinitionContainer.getWebProject().getActionDefinitionsBag();
    	}
    	return (definitionsBag != null? (IDefinitionsBag) definitionsBag: outlineRootModel);
    }
    
    /**
     * Result of computeGraphEditorInput: the element opened as editor input and outline root, and
     * the element that led to it. The one-argument form uses the same element for both.
     */
    private static final class _GraphEditorInputInfo {
        private final IMFElement outlineRootModel;
        private final IMFElement parent;

        _GraphEditorInputInfo(IMFElement outlineRootModel) {
            this(outlineRootModel, outlineRootModel);
        }

        _GraphEditorInputInfo(IMFElement outlineRootModel,
                IMFElement parent) {
            this.outlineRootModel = outlineRootModel;
            this.parent = parent;
        }

    }

    /**
     * Definitions bags and layout viewers are their own input. Otherwise the nearest site, web,
     * app or service view or domain model ancestor is used. Module-definition containers, module
     * definitions and action definitions map to the project's matching bag, keeping that ancestor
     * as parent. A null bag, or no matching ancestor, falls back to the element's root element.
     */
    @Nonnull
    private final static _GraphEditorInputInfo computeGraphEditorInput(
            @Nonnull IMFElement element) {
        if (element instanceof IDefinitionsBag) {
            return new _GraphEditorInputInfo(element);
        } else if (element instanceof ILayoutViewer) {
            return new _GraphEditorInputInfo(element);
        }
        IMFElement parent = element;
        // The walk ends at the first ancestor without a root element, and then the fallback below
        // applies.
        while (parent != null && parent.getRootElement() != null) {
            if (parent instanceof ISiteView || parent instanceof IWebView
                    || parent instanceof IAppView
                    || parent instanceof IServiceView
                    || parent instanceof IDomainModel) {
                return new _GraphEditorInputInfo(parent);
            } else if (parent instanceof IModuleDefinitionContainer) {
                IModuleDefinitionContainer moduleDefinitionContainer =
                        (IModuleDefinitionContainer) parent;
                IMFElement moduleDefinitionsBag =
                		 moduleDefinitionContainer.getWebProject().getModuleDefinitionsBag();
                if (moduleDefinitionsBag == null) {
                     moduleDefinitionsBag =
                            moduleDefinitionContainer.getWebProject().getActionDefinitionsBag();
                }
                if (moduleDefinitionsBag != null) {
                    return new _GraphEditorInputInfo(moduleDefinitionsBag, parent);
                } else {
                    break;
                }
            } else if (parent instanceof IModuleDefinition) {
                IModuleDefinitionsBag moduleDefinitionsBag =
                        ((IWebMLElement) parent).getWebProject()
                                .getModuleDefinitionsBag();
                if (moduleDefinitionsBag != null) {
                    return new _GraphEditorInputInfo(moduleDefinitionsBag, parent);
                } else {
                    break;
                }
            } else if (parent instanceof IActionDefinition) {
                IActionDefinitionsBag actionDefinitionsBag =
                        ((IWebMLElement) parent).getWebProject()
                                .getActionDefinitionsBag();
                if (actionDefinitionsBag != null) {
                    return new _GraphEditorInputInfo(actionDefinitionsBag, parent);
                } else {
                    break;
                }
            }
            parent = parent.getParentElement();
        }
        return new _GraphEditorInputInfo(element.getRootElement());
    }

    /**
     * A root XPath ending in temp:LayoutViewer is returned as is. Otherwise the result is the
     * XPath of the computed editor input, or of the element itself if that input is null.
     */
    @Nonnull
    public final static String computeGraphEditorPath(
            @Nonnull IMFElement element) {
    	String graphEditorInputPath = computeGraphEditorInputPath(element);
    	if (graphEditorInputPath != null && graphEditorInputPath.endsWith("temp:LayoutViewer")){
    		return graphEditorInputPath;
    	} else {
    		IMFElement graphEditorInput =
                    computeGraphEditorInput(element).outlineRootModel;
            return graphEditorInput != null ? graphEditorInput.getXPath()
                    : element.getXPath();
    	}
    }

    public final static String computeGraphEditorInputPath(IMFElement element) {
    	// Asks the root-XPath provider registered for the element's model id, and returns null for
    	// a null element.
    	return element != null? MFUIRegistry.getRootXPathProvider(element.getModelId()).computeCurrentRootXPath(element): null;
    }

    public void configureZoomManager(ZoomManager zoomManager,
            MFGraphEditor graphEditor) {
        // Applies the shared zoom factors and fit options; the graphEditor argument is not read
        // here.
        zoomManager.setZoomLevels(ZOOM_LEVELS);
        zoomManager.setZoomLevelContributions(ZOOM_LEVEL_CONTRIBUTIONS);
    }

    public GridLayer createGridLayer(
            MFScalableFreeformRootEditPart scalableFreeformRootEditPart) {
        // Each call builds a new WebMLGridLayer over the given root edit part.
        return new WebMLGridLayer(scalableFreeformRootEditPart);
    }
}
