/*
 * Routes layout viewer editor callbacks to one main page part per graph editor, held in a cache.
 * Only doFillNoGraphWorkArea creates a part. Refresh, selection notification, outline lookup and
 * the navigation methods only read the cache and do nothing when no part exists yet. dispose
 * disposes the part and then evicts it. A navigation location is saved as '$'-joined XPaths, with
 * the input page first and then the selected elements, and is rebuilt from that string into a page
 * plus a selection. Marker navigation opens the marker element's top-level page and then selects
 * the element in the grid outline.
 */
package com.cyderex.ide.ui.editors;

import com.google.common.base.Joiner;
import com.google.common.base.Preconditions;
import com.google.common.base.Splitter;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.google.common.collect.Lists;
import com.cyderex.commons.eclipse.core.runtime.Logs;
import com.cyderex.commons.eclipse.gef.EditParts;
import com.cyderex.commons.eclipse.ui.Workbenches;
import com.cyderex.commons.eclipse.ui.widgets.Displays;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.commons.mf.MFElementChangedEvent;
import com.cyderex.commons.mf.ui.MFUIPlugin;
import com.cyderex.commons.mf.ui.editors.MFGraphContentOutlinePage;
import com.cyderex.commons.mf.ui.editors.MFGraphEditor;
import com.cyderex.commons.mf.ui.editors.MFMultiEditor;
import com.cyderex.commons.mf.ui.editors.MFNavigationLocationProvider;
import com.cyderex.commons.mf.ui.editors.MFScrollingGraphicalViewer;
import com.cyderex.commons.mf.ui.editors.MFSelectionValidatorManager;
import com.cyderex.commons.mf.ui.tools.MFPanningSelectionTool;
import com.cyderex.commons.mf.ui.viewers.SelectionHelper;
import com.cyderex.ide.core.WebModelHelper;
import com.cyderex.ide.model.IGenericPanelLike;
import com.cyderex.ide.model.ILayoutComponent;
import com.cyderex.ide.model.ILayoutViewer;
import com.cyderex.ide.model.IViewComponent;
import com.cyderex.ide.ui.WRUIPlugin;
import com.cyderex.ide.ui.actions.GoToElementByIdRefAction;
import com.cyderex.ide.ui.grid.grsys.commands.SpecialPagePartsHelper;
import com.cyderex.ide.ui.grid.views.AbstractGridContentOutlinePage;
import com.cyderex.ide.ui.grid.views.LayoutViewerEditorPart;

import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nonnull;

import org.eclipse.gef.GraphicalEditPart;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.IPageLayout;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.views.contentoutline.IContentOutlinePage;

public final class LayoutViewerEditorSelectionHandler extends AbstractWebMLSelectionHandler {

	/**
	 * Keyed by graph editor, with no size or time limit, so an entry stays until dispose
	 * invalidates it. asMap().get reads without loading; only getUnchecked runs the loader and
	 * builds a part.
	 */
	private final LoadingCache<MFGraphEditor, LayoutViewerEditorMainPagePart> pageParts = 
		CacheBuilder.newBuilder().<MFGraphEditor, LayoutViewerEditorMainPagePart>build(
			new CacheLoader<MFGraphEditor, LayoutViewerEditorMainPagePart>() {
				@Override
				public LayoutViewerEditorMainPagePart load(MFGraphEditor graphEditor) throws Exception {
					return new LayoutViewerEditorMainPagePart(graphEditor);
				}
		});

	@Override
	public IMFElement computeNewGraphEditorInputElement(IMFElement element, IMFElement graphModel, IMFRootElement rootElement) {
		// A layout viewer element becomes the new input unless it is already the graph model.
		if (element instanceof ILayoutViewer) {
			if (element == graphModel) {
				// do not reset to the graph model
				// the page layout viewer is the main model and not a "graphmodel"
				// it is open in a multieditor with other editors
				return null;
			}
			return element;
		}
		// Any element that is not a layout viewer goes through the inherited rule.
		return super.computeNewGraphEditorInputElement(element, graphModel, rootElement);
	}
	
	/**
	 * Returns null when no part has been built for this editor yet; it never triggers creation.
	 */
	public LayoutViewerEditorMainPagePart getLayoutViewerEditorMainPagePart(MFGraphEditor graphEditor) {
		return pageParts.asMap().get(graphEditor);
	}	
	
	@Override
	public Boolean requiresGraphPanel(MFGraphEditor graphEditor, ISelection selection) {
		// Never asks for a graph panel, whatever the selection.
		return false;
	}
	
	@Override
	protected void doFillNoGraphWorkArea(Composite noGraphWorkArea, MFGraphEditor graphEditor) {
		// Rejects any editor that is not a LayoutViewerEditor with IllegalArgumentException,
		// before a part is cached for it.
		Preconditions.checkArgument(graphEditor instanceof LayoutViewerEditor);
		// The first call for an editor builds and caches its part; later calls reuse the same
		// part.
		pageParts.getUnchecked(graphEditor).createControl(noGraphWorkArea);
	}
	
	@Override
	public void refresh(MFGraphEditor graphEditor, MFElementChangedEvent event) {
		LayoutViewerEditorMainPagePart projectEditorMainPagePart = pageParts.asMap().get(graphEditor);
		if (projectEditorMainPagePart != null) {
			projectEditorMainPagePart.refresh(event);
		}
	}
	
	@Override
	public void dispose(MFGraphEditor graphEditor) {
		LayoutViewerEditorMainPagePart projectEditorMainPagePart = pageParts.asMap().get(graphEditor);
		if (projectEditorMainPagePart != null) {
			projectEditorMainPagePart.dispose();
		}
		// Evicting after dispose makes later lookups return null rather than a disposed part; the
		// superclass cleanup runs last.
		pageParts.invalidate(graphEditor);
		super.dispose(graphEditor);
	}
	
	@Override
	protected void doNotifySelectionChanged(MFGraphEditor graphEditor, ISelection selection) {
		// The inherited handling runs first, then the part is told about the multi-editor
		// selection.
		super.doNotifySelectionChanged(graphEditor, selection);
		LayoutViewerEditorMainPagePart projectEditorMainPagePart = pageParts.asMap().get(graphEditor);
		if (projectEditorMainPagePart != null) {
			projectEditorMainPagePart.notifyMultiEditorSelectionChanged(graphEditor, selection);
		}
	}
	
	@Override
	public IContentOutlinePage getOutline(MFGraphEditor graphEditor, MFGraphContentOutlinePage outlinePage) {
		// Prefers the layout part's own outline page and falls back to the given one when there is
		// no part or the part has no outline.
		LayoutViewerEditorMainPagePart layoutViewerEditorMainPagePart = getLayoutViewerEditorMainPagePart(graphEditor);
		if (layoutViewerEditorMainPagePart == null) {
			return outlinePage;
		}
		IContentOutlinePage grOutlinePage = layoutViewerEditorMainPagePart.getLayoutViewerEditorPart().getContentOutlinePage();
		if (grOutlinePage != null) {
			return grOutlinePage;
		}
		return outlinePage;
	}
	
	@Override
	public MFPanningSelectionTool.MFSelectionToolHandler getSelectionToolHandler(MFGraphEditor graphEditor) {
		// A new handler is built on every call.
		return new WebMLSelectionToolHandler(graphEditor);
	}
	
	@Override
	public String getNavigationExtraInfo(MFGraphEditor graphEditor) {
		LayoutViewerEditorMainPagePart projectEditorMainPagePart = pageParts.asMap().get(graphEditor);
		if (projectEditorMainPagePart == null) {
			return null;
		}
		LayoutViewerEditorPart layoutViewerEditorPart = projectEditorMainPagePart.getLayoutViewerEditorPart();
		IGenericPanelLike page = layoutViewerEditorPart.getInputPage();
		if (page == null) {
			return null;
		}

		// Example: with a page at XPath A and elements B and C selected, the result is "A$B$C";
		// with nothing selected it is just "A".
		List<String> xpaths = Lists.newArrayList();
		xpaths.add(page.getXPath());
		ISelection selection = layoutViewerEditorPart.getSelectionProvider().getSelection();
		List<IMFElement> selectedElements = SelectionHelper.getModelElements(selection, false);
		if (selectedElements != null && !selectedElements.isEmpty()) {
			for (IMFElement s : selectedElements) {
				xpaths.add(s.getXPath());
			}
		}
		return Joiner.on('$').join(xpaths);
	}
	
	@Override
	public void applyNavigationExtraInfo(MFGraphEditor graphEditor, final @Nonnull MFNavigationLocationProvider.MFNavigationMarkerModel.ExtraInfo extraInfo) {
		LayoutViewerEditorMainPagePart projectEditorMainPagePart = pageParts.asMap().get(graphEditor);
		if (projectEditorMainPagePart == null) {
			return;
		}
		LayoutViewerEditorPart layoutViewerEditorPart = projectEditorMainPagePart.getLayoutViewerEditorPart();
		final String extraInfoContent = extraInfo.getContent();
		// The first XPath names the page to show, and every following XPath names an element to
		// select.
		List<String> xpaths = Lists.newArrayList(Splitter.on('$').split(extraInfoContent));
		Iterator<String> i = xpaths.iterator();
		if (!i.hasNext()) {
			return;
		}
		IMFRootElement rootElement = graphEditor.getRootModelElement();
		IGenericPanelLike page = (IGenericPanelLike)rootElement.selectSingleElement(i.next());
		List<IMFElement> selectionElements = Lists.newArrayList();
		while (i.hasNext()) {
			// XPaths that no longer resolve are dropped, so the restored selection may be smaller
			// than the saved one.
			IMFElement e = rootElement.selectSingleElement(i.next());
			if (e != null) {
				selectionElements.add(e);
			}
		}

		// The navigation location factory is switched off while the page and selection are set.
		// The finally block restores the earlier flag value even when setInputPage throws.
		boolean oldEnabledNavigationLocationFactory = MFSelectionValidatorManager.getDefault().isEnabledNavigationLocationFactory();
		MFSelectionValidatorManager.getDefault().setEnabledNavigationLocationFactory(false);
		try {
			IStructuredSelection sel = new StructuredSelection(selectionElements);
			layoutViewerEditorPart.setInputPage(page, sel);
		} catch (Throwable e) {
		    // Failures are logged as warnings and not rethrown to the navigation caller.
		    Logs.logWarning(e, MFUIPlugin.getDefault().getBundle());
		} finally {
			MFSelectionValidatorManager.getDefault().setEnabledNavigationLocationFactory(oldEnabledNavigationLocationFactory);
		}
	}
	
	/**
	 * When this editor is entered from another graph editor whose selection is a view component,
	 * selects in the grid outline the single layout component whose componentId equals that
	 * component's id. Every check that fails returns quietly, and exceptions are logged.
	 */
	public void preselectSingleLayoutComponent(final LayoutViewerEditor layoutViewerEditor) {
		try {
			// applyNavigationExtraInfo turns this flag off while it restores a saved location, so
			// in that case this method leaves the restored selection alone.
			if (!MFSelectionValidatorManager.getDefault().isEnabledNavigationLocationFactory()) {
				return;
			}
			MFGraphEditor oldActiveGraphEditor = layoutViewerEditor.getMultiEditor().getLastActiveGraphEditor();
			// Only applies when the previous editor exists and is a different kind of editor.
			if (oldActiveGraphEditor == null || oldActiveGraphEditor instanceof LayoutViewerEditor) {
				return;
			}
			IMFElement singleOldSelection = SelectionHelper.getModelElement(oldActiveGraphEditor.getGraphicalViewer().getSelection(), true);
			if (!(singleOldSelection instanceof IViewComponent)) {
				return;
			}
			IViewComponent viewComponent = (IViewComponent) singleOldSelection;
			MFScrollingGraphicalViewer graphicalViewer = layoutViewerEditor.getGraphicalViewer();
			// Candidate layout components are taken from the keys of the viewer's edit part
			// registry, which are the model elements shown in the viewer.
			Map<Object, GraphicalEditPart> editPartRegistry = EditParts.getEditPartRegistry(graphicalViewer);
			final ILayoutComponent layoutComponent = findSingleLayoutComponent(editPartRegistry, viewComponent);
			if (layoutComponent == null) {
				return;
			}
			// The outline selection is deferred to a later turn of the SWT UI loop. The part and
			// outline are looked up again at that point because either may be missing by then.
			Displays.getDisplay().asyncExec(new Runnable() {
				public void run() {
					try {
						LayoutViewerEditorMainPagePart layoutViewerEditorMainPagePart = getLayoutViewerEditorMainPagePart(layoutViewerEditor);
						if (layoutViewerEditorMainPagePart == null) {
							return;
						}
						// The cast fails if the outline is not a grid outline; the catch below
						// logs that failure.
						AbstractGridContentOutlinePage gridOutlinePage = (AbstractGridContentOutlinePage) layoutViewerEditorMainPagePart.getLayoutViewerEditorPart().getContentOutlinePage();
						if (gridOutlinePage == null) {
							return;
						}
						ISelection newSelection = SelectionHelper.createNewSelection(layoutComponent, gridOutlinePage.getViewer());
						if (newSelection == null || newSelection.isEmpty()) {
							return;
						}
						gridOutlinePage.setSelection(newSelection);
					} catch (Throwable exception) {
					    Logs.logError(exception, WRUIPlugin.getDefault().getBundle());
					}
				}
			});
		} catch (Exception exception) {
		    Logs.logError(exception, WRUIPlugin.getDefault().getBundle());
		}
	}
	
	/**
	 * Scans every registry key linearly. It returns null on zero matches and also on a second
	 * match. Example: if two layout components both carry componentId "v1", the result is null.
	 */
	private static ILayoutComponent findSingleLayoutComponent(Map<Object, GraphicalEditPart> editPartRegistry, IViewComponent webMLElement) {
		String id = webMLElement.valueOf("@id");
		ILayoutComponent layoutComponent = null;
		for (Object k : editPartRegistry.keySet()) {
			if (!(k instanceof ILayoutComponent)) {
				continue;
			}
			ILayoutComponent lc = (ILayoutComponent) k;
			if (!lc.valueOf("@componentId").equals(id)) {
				continue;
			}
			if (layoutComponent != null) {
				return null; // multiple matches				
			}
			layoutComponent = lc;
		}
		return layoutComponent;
	}
	
	@Override
	public void handlePreGotoMarker(final MFNavigationLocationProvider.MFNavigationMarkerModel navigationMarkerModel, final MFGraphEditor graphEditor) {
		Set<String> locations = navigationMarkerModel.getLocations();
		if (locations == null || locations.isEmpty()) {
			return;
		}
		// Only the first location of the set is used.
		String loc = locations.iterator().next();
		MFMultiEditor multiEditor = graphEditor.getMultiEditor();
		IMFElement element2 = multiEditor.getInputModel().selectSingleElement(loc);
		// Climbs from the marker element to its top-level page, so the page can be opened before
		// the element inside it is selected.
		final IMFElement element = WebModelHelper.
				getTopLevelGenericPanelLikeIncludingContentPage(element2);
		if (element == null) {
			return;
		}
		// The overridden target XPath is always the page's own, whatever model the action passes
		// in.
		new GoToElementByIdRefAction(multiEditor, element, "foo") {
			@Override
			protected String computeTargetXPath(IMFElement model) {
				return element.getXPath();
			}				
		}.run();
		
		// Without a built part, the page is opened but no outline selection is made.
		LayoutViewerEditorMainPagePart projectEditorMainPagePart = pageParts.asMap().get(graphEditor);
		if (projectEditorMainPagePart == null) {
			return;
		}		
		LayoutViewerEditorPart layoutViewerEditorPart = projectEditorMainPagePart.getLayoutViewerEditorPart();
		// Selects the original marker element, not its page.
		SpecialPagePartsHelper.selectGridOutline(element2, layoutViewerEditorPart);
	}

	@Override
	public void handlePostGotoMarker(MFNavigationLocationProvider.MFNavigationMarkerModel navigationMarkerModel, MFGraphEditor graphEditor) {
		try {
			// If the outline view cannot be shown, the failure is logged and the selection below
			// is still attempted.
			Workbenches.showAndActivateView(IPageLayout.ID_OUTLINE);
		} catch (PartInitException e) {
			Logs.logError(e, null);
		}
		Set<String> locations = navigationMarkerModel.getLocations();
		if (locations == null || locations.isEmpty()) {
			return;
		}
		String loc = locations.iterator().next();
		MFMultiEditor multiEditor = graphEditor.getMultiEditor();
		IMFElement element2 = multiEditor.getInputModel().selectSingleElement(loc);
		LayoutViewerEditorMainPagePart projectEditorMainPagePart = pageParts.asMap().get(graphEditor);
		if (projectEditorMainPagePart == null) {
			return;
		}		
		LayoutViewerEditorPart layoutViewerEditorPart = projectEditorMainPagePart.getLayoutViewerEditorPart();
		// Repeats the grid outline selection after the goto, using the same first location.
		SpecialPagePartsHelper.selectGridOutline(element2, layoutViewerEditorPart);
	}	
}
