/*
 * The Outline view's page for a multi-page editor, built on a page book that holds one outline
 * control per graph page plus an empty placeholder. createControl builds the book and shows the
 * active page, and show is called again whenever the page changes. Each page's outline is made the
 * first time it is shown, then cached together with the global edit handlers it left on the shared
 * action bars, and those handlers are put back when it returns. Selections from the shown outline
 * reach this page's listeners with this page as the source, and focus and selection calls go to
 * the outline shown last.
 */
package com.cyderex.commons.mf.ui.editors;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.eclipse.core.runtime.ListenerList;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.TreeListener;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.ui.part.IPageBookViewPage;
import org.eclipse.ui.part.Page;
import org.eclipse.ui.part.PageBook;
import org.eclipse.ui.views.contentoutline.IContentOutlinePage;

/**
 * The Outline view's page of a multi-page model editor: it shows the outline of the active page (the page's own, made
 * the first time the page is shown) and hands on the selection made there.
 */
public class MFMultiContentOutlinePage extends Page implements IContentOutlinePage, ISelectionChangedListener {

	private final MFMultiEditor multiEditor;

	private final ListenerList<ISelectionChangedListener> listeners = new ListenerList<ISelectionChangedListener>();

	/**
	 * Outlines by graph page; show drops an entry once its page leaves getGraphEditorList, and
	 * dispose drops them all.
	 */
	private final Map<MFGraphEditor, IContentOutlinePage> outlines = new HashMap<MFGraphEditor, IContentOutlinePage>();

	/** The edit actions' handlers each outline set on the view's action bars, which all outlines share. */
	private final Map<IContentOutlinePage, Map<String, IAction>> handlers = new HashMap<IContentOutlinePage, Map<String, IAction>>();

	private PageBook book;

	private Composite empty;

	/**
	 * The outline whose control the book shows; null while the empty composite is shown.
	 */
	private IContentOutlinePage current;

	public MFMultiContentOutlinePage(MFMultiEditor multiEditor) {
		this.multiEditor = multiEditor;
	}

	@Override
	public void createControl(Composite parent) {
		book = new PageBook(parent, SWT.NONE);
		empty = new Composite(book, SWT.NONE);
		show(multiEditor.getActiveGraphEditor());
	}

	/** Shows the outline of the page; pages that are gone take theirs with them. */
	void show(MFGraphEditor page) {
		// show may be called before createControl has built the book or after the book is
		// disposed; there is nothing to show into then.
		if (book == null || book.isDisposed()) {
			return;
		}
		// Removing through the iterator lets entries go during the loop; each removed page's
		// outline is disposed and its saved handlers are dropped.
		for (Iterator<Map.Entry<MFGraphEditor, IContentOutlinePage>> i = outlines.entrySet().iterator(); i.hasNext();) {
			Map.Entry<MFGraphEditor, IContentOutlinePage> entry = i.next();
			if (!multiEditor.getGraphEditorList().contains(entry.getKey())) {
				dispose(entry.getKey(), entry.getValue());
				handlers.remove(entry.getValue());
				i.remove();
			}
		}
		IContentOutlinePage outline = page == null ? null : outlines.get(page);
		if (page != null && outline == null) {
			// On first showing, the page's adapter makes the outline; a page without one gets the
			// empty composite.
			outline = (IContentOutlinePage) page.getAdapter(IContentOutlinePage.class);
			if (outline != null) {
				if (outline instanceof IPageBookViewPage) {
					try {
						((IPageBookViewPage) outline).init(getSite());
					} catch (org.eclipse.ui.PartInitException e) {
						com.cyderex.commons.eclipse.core.runtime.Logs.logError(e, com.cyderex.commons.mf.ui.MFUIPlugin.getDefault().getBundle());
					}
				}
				outline.createControl(book);
				outline.addSelectionChangedListener(this);
				TreeListener treeListener = page.getMultiContentOutlineTreeListener();
				if (treeListener != null && outline.getControl() instanceof Tree) {
					((Tree) outline.getControl()).addTreeListener(treeListener);
				}
				outlines.put(page, outline);
				handlers.put(outline, new HashMap<String, IAction>());
				// Read right after the outline's control is made, so the handlers recorded for
				// each edit id are the ones this outline left on the action bars.
				for (String id : MFGraphContentOutlinePage.EDIT_ACTION_IDS) {
					handlers.get(outline).put(id, getSite().getActionBars().getGlobalActionHandler(id));
				}
			}
		} else if (outline != null) {
			// the edit keys go to the outline's handlers again (the outline shown last set its own)
			for (Map.Entry<String, IAction> handler : handlers.get(outline).entrySet()) {
				getSite().getActionBars().setGlobalActionHandler(handler.getKey(), handler.getValue());
			}
			getSite().getActionBars().updateActionBars();
		}
		// This is also null when the page is null or has no outline, so setFocus and setSelection
		// then do nothing.
		current = outline;
		book.showPage(outline != null ? outline.getControl() : empty);
	}

	private static void dispose(MFGraphEditor page, IContentOutlinePage outline) {
		outline.dispose();
		// The page's reference is cleared only while it still points to this outline, so a page
		// holding a different outline keeps it.
		if (page.getOutlinePage() == outline) {
			page.setOutlinePage(null);
		}
	}

	@Override
	public Control getControl() {
		return book;
	}

	@Override
	public void setFocus() {
		if (current != null) {
			current.setFocus();
		}
	}

	@Override
	public void dispose() {
		for (Map.Entry<MFGraphEditor, IContentOutlinePage> entry : outlines.entrySet()) {
			dispose(entry.getKey(), entry.getValue());
		}
		outlines.clear();
		handlers.clear();
		current = null;
		super.dispose();
	}

	public ISelection getSelection() {
		return current != null ? current.getSelection() : StructuredSelection.EMPTY;
	}

	public void setSelection(ISelection selection) {
		if (current != null) {
			current.setSelection(selection);
		}
	}

	public void addSelectionChangedListener(ISelectionChangedListener listener) {
		listeners.add(listener);
	}

	public void removeSelectionChangedListener(ISelectionChangedListener listener) {
		listeners.remove(listener);
	}

	/** A selection in the shown page's outline is the selection of this page. */
	public void selectionChanged(SelectionChangedEvent event) {
		// The event is wrapped again so listeners see this page as the source, not the inner
		// outline.
		SelectionChangedEvent own = new SelectionChangedEvent(this, event.getSelection());
		for (ISelectionChangedListener listener : listeners) {
			listener.selectionChanged(own);
		}
	}
}
