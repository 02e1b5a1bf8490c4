/*
 * Decides which diagram elements and connections are drawn faded ("hidden") for the current viewer
 * selection, and repaints only the figures whose hidden state actually changed. A selection
 * listener added in setViewer runs a refresh that takes connections only from the selection, while
 * refreshAll() also takes every connection figure in the viewer as a candidate. The
 * selected-connection ids are shared state: they are rebuilt on each refresh, included among the
 * connection id sets, and exempt selected connections from hiding. Subclasses supply the
 * connection id sets, the selection-driven connections, the connection test and the hiding rule
 * for connections.
 */
package com.cyderex.ide.ui.editors;

import com.cyderex.commons.eclipse.core.runtime.Logs;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.ui.editors.AlphaFigureManager;
import com.cyderex.commons.mf.ui.editors.MFGraphEditor;
import com.cyderex.commons.mf.ui.editors.MFScrollingGraphicalViewer;
import com.cyderex.commons.mf.ui.viewers.SelectionHelper;
import com.cyderex.ide.core.operations.AbstractContainerClipboardHandler;
import com.cyderex.ide.model.IPluginComponent;
import com.cyderex.ide.ui.WRUIPlugin;
import com.cyderex.ide.ui.figures.IAlphaFigure;

import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.eclipse.draw2d.Connection;
import org.eclipse.draw2d.IFigure;
import org.eclipse.gef.EditPart;
import org.eclipse.gef.GraphicalEditPart;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.SelectionChangedEvent;

public abstract class AbstractWebMLAlphaFigureManager extends AlphaFigureManager {

	/**
	 * Ids of connections in the current selection, rebuilt on every refresh. computeMustBeHidden
	 * never hides a connection whose id is here.
	 */
	private final Collection<String> selectedConnectionIds = new HashSet<String>();

	/**
	 * Each selection change refreshes with connections taken only from the selection, which is
	 * cheaper than the full refreshAll().
	 */
	private ISelectionChangedListener selectionChangedListener = new ISelectionChangedListener() {
		/**
		 * @see org.eclipse.jface.viewers.ISelectionChangedListener#selectionChanged(org.eclipse.jface.viewers.SelectionChangedEvent)
		 */
		public void selectionChanged(SelectionChangedEvent event) {
			refreshAll(true);
		}
	};

	public AbstractWebMLAlphaFigureManager(MFGraphEditor graphEditor, String key) {
		super(graphEditor, key);
	}

	/**
	 * Used so that failures during refresh, hiding checks or dispose are logged against the
	 * plug-in bundle instead of propagating into the viewer.
	 */
	protected final void logException(Throwable exception) {
		Logs.logError(exception, exception.getLocalizedMessage(), WRUIPlugin
				.getDefault().getBundle());
	}

	/**
	 * Full refresh: besides the selection-driven candidates, every alpha connection figure in the
	 * viewer is rechecked.
	 */
	protected final void refreshAll() {
		refreshAll(false);
	}

	/**
	 * @see com.cyderex.commons.mf.ui.editors.AlphaFigureManager#setViewer(com.cyderex.commons.mf.ui.editors.MFScrollingGraphicalViewer)
	 */
	@Override
	public void setViewer(MFScrollingGraphicalViewer viewer) {
		super.setViewer(viewer);
		// A null viewer is still passed to super, but no listener is added.
		if (viewer == null) {
			return;
		}
		viewer.addSelectionChangedListener(this.selectionChangedListener);
	}

	protected void doDispose() {
		// Each cleanup step has its own try, so a failure while clearing cannot skip removing the
		// listener.
		try {
			selectedConnectionIds.clear();
		} catch (Throwable exception) {
			logException(exception);
		}
		try {
			if (getViewer() != null) {
				getViewer().removeSelectionChangedListener(
						selectionChangedListener);
			}
		} catch (Throwable exception) {
			logException(exception);
		}
	}

	/**
	 * Candidates are the previously hidden elements, every element named in the connection id
	 * sets, the connections added by the subclass for the selection, and, unless restricted, all
	 * connection figures. Each candidate's state is recomputed and only changed ones are
	 * repainted. For example, an element hidden before and still hidden is dropped, while a
	 * connection visible before and hidden now is repainted.
	 */
	private final void refreshAll(boolean retrieveConnectionsOnlyBySelection) {
		System.currentTimeMillis();
		try {
			checkNonDisposed();
			Set<IMFElement> oldHiddenElements = new HashSet<IMFElement>();
			for (String elementId : getAllHiddenIds()) {
				IMFElement element = computeElementById(elementId);
				if (element != null) {
					oldHiddenElements.add(element);
				}
			}
			// A copy, so that oldHiddenElements remains the before-state used for the comparison
			// below.
			Set<IMFElement> elementsToRefresh = new HashSet<IMFElement>(
					oldHiddenElements);
			// Includes selectedConnectionIds, so connections selected last time are refreshed even
			// if they are no longer selected.
			Set<Collection<String>> connectionIdsSets = _getConnectionIdsSets();
			for (Collection<String> connectionIds : connectionIdsSets) {
				for (String connectionId : connectionIds) {
					IMFElement connection = computeElementById(connectionId);
					if (connection != null) {
						elementsToRefresh.add(connection);
					}
				}
			}
			// Cleared only after resolving, so the sets (the subclass's sets included) are emptied
			// and then refilled for the new selection.
			for (Collection<String> connectionIds : connectionIdsSets) {
				connectionIds.clear();
			}
			List<IMFElement> selectedElements = null;
			// Also cleared when there is no viewer, so no connection stays exempt from hiding.
			selectedConnectionIds.clear();
			if (getViewer() != null) {
				selectedElements = SelectionHelper.getModelElements(
						getViewer().getSelection(), false);
				if (!(selectedElements == null || selectedElements.isEmpty())) {
					for (IMFElement selectedElement : selectedElements) {
						// Null entries and elements with blank ids are skipped.
						String elementId = selectedElement != null ? getElementId(selectedElement)
								: null;
						if (!StringUtils.isBlank(elementId)
								&& isConnection(selectedElement)) {
							this.selectedConnectionIds.add(elementId);
						}
					}
					addConnectionsToRefreshByCurrentSelection(selectedElements,
							elementsToRefresh);
				}
				if (!retrieveConnectionsOnlyBySelection) {
					addAllConnections(elementsToRefresh);
				}
			}
			// Old hidden ids are cleared before recomputation, so the before-state survives only
			// in oldHiddenElements.
			clearHiddenIds();
			// keep only the elements whose hidden state has changed
			for (Iterator<IMFElement> iterator = elementsToRefresh.iterator(); iterator
					.hasNext();) {
				IMFElement element = iterator.next();
				// selectedElements is null when there is no viewer.
				boolean mustBeHidden = recomputeMustBeHidden(element,
						selectedElements);
				boolean wasHidden = oldHiddenElements.contains(element);
				if (wasHidden == mustBeHidden) {
					iterator.remove();
				}
			}
			if (getViewer() != null) {
				Map<?, ?> editPartRegistry = getViewer().getEditPartRegistry();
				for (IMFElement element : elementsToRefresh) {
					// Per-element try, so one failing repaint does not stop the others. Elements
					// without a graphical edit part, or whose figure is not an IAlphaFigure, are
					// skipped.
					try {
						Object editPart = editPartRegistry.get(element);
						if (editPart instanceof GraphicalEditPart) {
							GraphicalEditPart grEditPart = (GraphicalEditPart) editPart;
							IFigure fig = grEditPart.getFigure();
							if (fig instanceof IAlphaFigure) {
								if (fig instanceof Connection) {
									fig.repaint();
								} else {
									if (!(fig instanceof Connection)) {
										fig.repaint();
									}
								}
							}
						}
					} catch (Throwable exception) {
						logException(exception);
					}
				}
			}
		} catch (Throwable exception) {
			logException(exception);
		}
	}

	/**
	 * Walks the figure-to-edit-part map and collects the model of each figure that is both an
	 * IAlphaFigure and a Connection. It is only called when a viewer is set.
	 */
	private final void addAllConnections(Set<IMFElement> elementsToRefresh) {
		Map<?, ?> visualPartMap = getViewer().getVisualPartMap();
		for (Iterator<?> it = visualPartMap.keySet().iterator(); it.hasNext();) {
			Object fig = it.next();
			if (fig instanceof IAlphaFigure) {

				if (fig instanceof Connection) {
					EditPart editPart = ((EditPart) visualPartMap.get(fig));
					Object model = editPart.getModel();
					if (model instanceof IMFElement) {
						elementsToRefresh.add((IMFElement) model);
					}
				}
			}
		}
	}

	private final Set<Collection<String>> _getConnectionIdsSets() {
		// The subclass may return null. Otherwise selectedConnectionIds is added to the subclass's
		// own set.
		Set<Collection<String>> set = getConnectionIdsSets();
		if (set == null) {
			set = new HashSet<Collection<String>>();
		}
		set.add(selectedConnectionIds);
		return set;
	}

	protected abstract Set<Collection<String>> getConnectionIdsSets();

	protected abstract void addConnectionsToRefreshByCurrentSelection(
			List<IMFElement> selectedElements, Set<IMFElement> elementsToRefresh);

	protected abstract boolean isConnection(IMFElement element);

	/**
	 * Selected connections are never hidden. Other connections follow the subclass rule, and
	 * non-connections follow the clipboard handler's rule. Any failure yields false, so the
	 * element is shown.
	 */
	protected final boolean computeMustBeHidden(IMFElement element,
			List<IMFElement> selectedElements) {
		System.currentTimeMillis();
		try {
			checkNonDisposed();
			if (isConnection(element)) {
				if (selectedConnectionIds.contains(getElementId(element))) {
					return false;
				}
				return computeConnectionMustBeHidden(element, selectedElements);
			} else {
				return AbstractContainerClipboardHandler.mustBeHidden(element,
						selectedElements);
			}
		} catch (Throwable exception) {
			logException(exception);
			return false;
		}
	}

	protected abstract boolean computeConnectionMustBeHidden(
			IMFElement element, List<IMFElement> selectedElements);

	public final boolean recomputeMustBeHidden(IMFElement element,
			List<IMFElement> selectedElements) {
		// isWeak is true only for a plugin component that is itself selected. A selected component
		// P gives true, and the same P with a null selection gives false.
		boolean isWeak = selectedElements != null
				&& element instanceof IPluginComponent
				&& selectedElements.contains(element);
		return recomputeMustBeHidden(element, selectedElements, isWeak);
	}

}
