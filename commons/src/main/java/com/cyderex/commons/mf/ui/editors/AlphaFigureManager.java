package com.cyderex.commons.mf.ui.editors;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.resources.IFile;
import org.eclipse.gef.EditPart;
import org.eclipse.jface.viewers.IStructuredSelection;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.IMFRootElement;

/**
 * Fades the figures of a diagram that the current selection and the connection filters leave out ("hidden" ones are
 * painted transparent, see the figures' paint). A graph editor gets one from its selection handler
 * ({@link DefaultGraphEditorSelectionHandler#createAlphaFigureManager}); the filters are kept per diagram kind
 * (key) in the model file ({@link AlphaConnectionFilterMarkerManager}).
 */
public abstract class AlphaFigureManager {

	/** Whether diagram fading is on. */
	public static final boolean ENABLED = true;

	public static enum HiddenState {
		NO_HIDDEN, HIDDEN,
		/** Hidden, but the element is itself selected (drawn faded, still usable). */
		WEAK_HIDDEN
	}

	private final MFGraphEditor graphEditor;
	private final String key;
	private final AlphaConnectionFilterManager filterManager;
	private final Map<String, HiddenState> hiddenStates = new HashMap<String, HiddenState>();
	private MFScrollingGraphicalViewer viewer;
	private boolean disposed;

	public AlphaFigureManager(MFGraphEditor graphEditor, String key) {
		this.graphEditor = graphEditor;
		this.key = key;
		IFile file = graphEditor != null && graphEditor.getMultiEditor() != null ? graphEditor.getMultiEditor().getModelFile() : null;
		int defaultValue = 0;
		if (graphEditor != null && graphEditor.getMultiEditor() != null
				&& graphEditor.getMultiEditor().getClipboardHelper() != null) {
			defaultValue = graphEditor.getMultiEditor().getClipboardHelper().getDefaultFilterValue(key);
		}
		filterManager = new AlphaConnectionFilterManager.Default(AlphaConnectionFilterMarkerManager.getValue(file, key, defaultValue));
		filterManager.addFilterChangedListener(new AlphaConnectionFilterManager.IFilterChangedListener() {
			public void filterChanged(AlphaConnectionFilterManager.FilterChangedEvent e) {
				saveFilters();
				recomputeAll();
			}
		});
	}

	public MFGraphEditor getGraphEditor() {
		return graphEditor;
	}

	public String getKey() {
		return key;
	}

	public AlphaConnectionFilterManager getFilterManager() {
		return filterManager;
	}

	public void setViewer(MFScrollingGraphicalViewer viewer) {
		this.viewer = viewer;
	}

	public MFScrollingGraphicalViewer getViewer() {
		return viewer;
	}

	protected final void checkNonDisposed() {
		if (disposed) {
			throw new IllegalStateException(getClass().getSimpleName() + " is disposed");
		}
	}

	public final boolean isDisposed() {
		return disposed;
	}

	public final void dispose() {
		if (!disposed) {
			doDispose();
			hiddenStates.clear();
			disposed = true;
		}
	}

	protected void doDispose() {
	}

	/** The key of an element in the hidden states: its id, else its XPath. */
	public String getElementId(IMFElement element) {
		return computeElementId(element);
	}

	protected String computeElementId(IMFElement element) {
		if (element == null) {
			return null;
		}
		String id = element.valueOf("@id");
		return id.length() > 0 ? id : element.getXPath();
	}

	/** The element of the diagram's model with the key, null if none. */
	protected IMFElement computeElementById(String elementId) {
		IMFRootElement root = graphEditor != null ? graphEditor.getRootModelElement() : null;
		if (root == null || elementId == null) {
			return null;
		}
		IMFElement element = elementId.startsWith("/") ? null : root.getElementById(elementId);
		if (element == null && elementId.startsWith("/")) {
			element = root.selectSingleElement(elementId);
		}
		return element;
	}

	/** Whether the element must be faded with this selection. */
	protected abstract boolean computeMustBeHidden(IMFElement element, List<IMFElement> selectedElements);

	/** Computes and records the element's state; true when it is hidden. */
	public boolean recomputeMustBeHidden(IMFElement element, List<IMFElement> selectedElements, boolean isWeak) {
		String id = getElementId(element);
		boolean hidden = computeMustBeHidden(element, selectedElements);
		if (id != null) {
			if (hidden) {
				hiddenStates.put(id, isWeak ? HiddenState.WEAK_HIDDEN : HiddenState.HIDDEN);
			} else {
				hiddenStates.remove(id);
			}
		}
		return hidden;
	}

	public HiddenState mustBeHidden(String elementId) {
		HiddenState state = elementId != null ? hiddenStates.get(elementId) : null;
		return state != null ? state : HiddenState.NO_HIDDEN;
	}

	public Set<String> getAllHiddenIds() {
		return new HashSet<String>(hiddenStates.keySet());
	}

	public void clearHiddenIds() {
		hiddenStates.clear();
	}

	/** The filters changed: every element of the diagram is computed again and the diagram repainted. */
	protected void recomputeAll() {
		if (viewer == null || disposed) {
			return;
		}
		List<IMFElement> selected = new ArrayList<IMFElement>();
		if (viewer.getSelection() instanceof IStructuredSelection) {
			for (Object o : ((IStructuredSelection) viewer.getSelection()).toList()) {
				Object model = o instanceof EditPart ? ((EditPart) o).getModel() : o;
				if (model instanceof IMFElement) {
					selected.add((IMFElement) model);
				}
			}
		}
		hiddenStates.clear();
		for (Object model : new ArrayList<Object>(viewer.getEditPartRegistry().keySet())) {
			if (model instanceof IMFElement) {
				boolean isWeak = selected.contains(model);
				recomputeMustBeHidden((IMFElement) model, selected, isWeak);
			}
		}
		if (viewer.getControl() != null && !viewer.getControl().isDisposed()) {
			viewer.getControl().redraw();
		}
		if (viewer.getContents() instanceof org.eclipse.gef.GraphicalEditPart) {
			((org.eclipse.gef.GraphicalEditPart) viewer.getContents()).getFigure().repaint();
		}
	}

	private void saveFilters() {
		IFile file = graphEditor != null && graphEditor.getMultiEditor() != null ? graphEditor.getMultiEditor().getModelFile() : null;
		AlphaConnectionFilterMarkerManager.setValue(file, key, filterManager.getValue());
	}
}
