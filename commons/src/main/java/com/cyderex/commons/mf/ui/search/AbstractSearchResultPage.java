/*
 * Search view page that shows a search result in a tree, using the tree provider as both content
 * and label provider. setInput moves a result listener from the old result to the new one; each
 * change refreshes the tree on the UI thread. A double-click asks the subclass for a
 * JumpResultInfo, opens the editor it names and reveals its marker. That marker is deleted
 * afterwards, so each opened marker lasts only for one jump.
 */
package com.cyderex.commons.mf.ui.search;

import com.cyderex.commons.eclipse.core.runtime.Logs;
import com.cyderex.commons.startup.commons.UnmodifiablePair;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IMarker;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.jface.action.IToolBarManager;
import org.eclipse.jface.viewers.DoubleClickEvent;
import org.eclipse.jface.viewers.IDoubleClickListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.search.ui.ISearchResult;
import org.eclipse.search.ui.ISearchResultListener;
import org.eclipse.search.ui.ISearchResultPage;
import org.eclipse.search.ui.ISearchResultViewPart;
import org.eclipse.search.ui.SearchResultEvent;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IMemento;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.ide.IDE;
import org.eclipse.ui.part.Page;

/**
 * Search view page showing a search result as a tree ({@link AbstractSearchTreeProvider}). Opening
 * a node ({@link #doGetSingleJumpResultInfo}) opens its file in the page's editor and goes to the
 * node's marker, which is deleted afterwards.
 */
public abstract class AbstractSearchResultPage extends Page implements ISearchResultPage {

	/** Where opening a node goes: the marker in the file (or editor input), in the editor of the id. */
	public static final class JumpResultInfo {
		/**
		 * Deleted by open after the jump; it may be null, in which case the editor only opens.
		 */
		public final IMarker marker;
		public final IFile file;
		/**
		 * Null means the page's own editor id is used.
		 */
		public final String editorId;
		/**
		 * When set, this is opened in preference to file.
		 */
		public final IEditorInput editorInput;

		public JumpResultInfo(IMarker marker, IFile file, String editorId, IEditorInput editorInput) {
			this.marker = marker;
			this.file = file;
			this.editorId = editorId;
			this.editorInput = editorInput;
		}
	}

	private final AbstractSearchTreeProvider treeProvider;
	private final String editorId;
	private String id;
	private ISearchResultViewPart viewPart;
	private TreeViewer viewer;
	private ISearchResult input;

	/**
	 * Result events can arrive off the UI thread, so refreshing is posted to the display.
	 */
	private final ISearchResultListener resultListener = new ISearchResultListener() {
		@Override
		public void searchResultChanged(SearchResultEvent e) {
			// A disposed or not-yet-created tree has no display to post to, so the event is
			// dropped.
			if (viewer == null || viewer.getControl().isDisposed()) {
				return;
			}
			viewer.getControl().getDisplay().asyncExec(new Runnable() {
				@Override
				public void run() {
					// The control is checked again because it may be disposed between posting and
					// running.
					if (viewer != null && !viewer.getControl().isDisposed()) {
						viewer.refresh();
						expandFirst();
						if (viewPart != null) {
							viewPart.updateLabel();
						}
					}
				}
			});
		}
	};

	protected AbstractSearchResultPage(AbstractSearchTreeProvider treeProvider, String editorId) {
		this.treeProvider = treeProvider;
		this.editorId = editorId;
	}

	public final String getEditorId() {
		return editorId;
	}

	protected final TreeViewer getViewer() {
		return viewer;
	}

	/** A marker and the file to open for a hit that is opened through its project. */
	protected abstract UnmodifiablePair<IMarker, IFile> getMarker(ISearchResultElement resultElement) throws CoreException;

	/** Where opening the node goes (null: nowhere). */
	protected abstract JumpResultInfo doGetSingleJumpResultInfo(Object object) throws Exception;

	/** Whether the first level is expanded when the result is shown (default: a single root). */
	protected boolean enableFirstExpand(ISearchResult result) {
		// The count comes from the tree provider's root elements for this result.
		return result != null && treeProvider.getElements(result).length == 1;
	}

	@Override
	public void createControl(Composite parent) {
		viewer = new TreeViewer(parent, SWT.MULTI | SWT.H_SCROLL | SWT.V_SCROLL);
		// Hash lookup speeds finding tree items by element; it relies on the elements' equals and
		// hashCode.
		viewer.setUseHashlookup(true);
		viewer.setContentProvider(treeProvider);
		viewer.setLabelProvider(treeProvider.getLabelProvider());
		viewer.addDoubleClickListener(new IDoubleClickListener() {
			@Override
			public void doubleClick(DoubleClickEvent event) {
				// Only the first selected node is opened, even when several are selected.
				Object first = ((IStructuredSelection) event.getSelection()).getFirstElement();
				if (first != null) {
					open(first);
				}
			}
		});
		// A result set before the control existed is applied now.
		if (input != null) {
			viewer.setInput(input);
			expandFirst();
		}
	}

	private void expandFirst() {
		if (input != null && enableFirstExpand(input)) {
			// Level 2 shows the roots together with their direct children.
			viewer.expandToLevel(2);
		}
	}

	/** Opens the node's file and goes to its marker. */
	protected void open(Object object) {
		// Without a site page nothing can be opened, so the call does nothing.
		IWorkbenchPage page = getSite() != null ? getSite().getPage() : null;
		if (page == null) {
			return;
		}
		try {
			JumpResultInfo info = doGetSingleJumpResultInfo(object);
			if (info == null) {
				return;
			}
			// An editor id from the subclass takes precedence over the page's default.
			String id = info.editorId != null ? info.editorId : editorId;
			IEditorPart editor;
			if (info.editorInput != null) {
				editor = page.openEditor(info.editorInput, id, true);
			} else if (info.file != null) {
				// Without any id, IDE picks the editor for the file.
				editor = id != null ? IDE.openEditor(page, info.file, id, true) : IDE.openEditor(page, info.file, true);
			} else {
				return;
			}
			// The marker is deleted even when the editor is null or going to the marker throws.
			if (info.marker != null) {
				try {
					if (editor != null) {
						IDE.gotoMarker(editor, info.marker);
					}
				} finally {
					info.marker.delete();
				}
			}
		} catch (Exception e) {
			// Errors from the subclass, the editor or the marker are logged and not thrown into
			// the UI event.
			Logs.logError(e);
		}
	}

	@Override
	public Control getControl() {
		return viewer != null ? viewer.getControl() : null;
	}

	@Override
	public void setFocus() {
		if (viewer != null && !viewer.getControl().isDisposed()) {
			viewer.getControl().setFocus();
		}
	}

	@Override
	public Object getUIState() {
		// The expanded elements are returned as the UI state so that setInput can restore them.
		return viewer != null ? viewer.getExpandedElements() : null;
	}

	@Override
	public void setInput(ISearchResult search, Object uiState) {
		// Moving the listener keeps a replaced result from refreshing this page.
		if (input != null) {
			input.removeListener(resultListener);
		}
		input = search;
		if (input != null) {
			input.addListener(resultListener);
		}
		if (viewer != null && !viewer.getControl().isDisposed()) {
			viewer.setInput(input);
			// Saved expansion state takes precedence over the default first-level expansion.
			if (uiState instanceof Object[]) {
				viewer.setExpandedElements((Object[]) uiState);
			} else {
				expandFirst();
			}
		}
		// The view title follows the new result, including a null one.
		if (viewPart != null) {
			viewPart.updateLabel();
		}
	}

	public final ISearchResult getInput() {
		return input;
	}

	@Override
	public void setViewPart(ISearchResultViewPart part) {
		this.viewPart = part;
	}

	public final ISearchResultViewPart getViewPart() {
		return viewPart;
	}

	@Override
	public void restoreState(IMemento memento) {
	}

	@Override
	public void saveState(IMemento memento) {
	}

	@Override
	public void setID(String id) {
		this.id = id;
	}

	@Override
	public String getID() {
		return id;
	}

	@Override
	public String getLabel() {
		// With no result the label is empty.
		return input != null ? input.getLabel() : "";
	}

	@Override
	public void makeContributions(org.eclipse.jface.action.IMenuManager menuManager, IToolBarManager toolBarManager,
			org.eclipse.jface.action.IStatusLineManager statusLineManager) {
	}

	@Override
	public void dispose() {
		// The listener is removed so the result does not keep this disposed page reachable.
		if (input != null) {
			input.removeListener(resultListener);
		}
		super.dispose();
	}
}
