/*
 * Expands every item, at every depth, of an outline tree that is looked up again on each run. With
 * a multi-page editor, the control of its adapted outline page is tried first. If that control is
 * not a Tree, the method falls back to the outline viewer of the graph editor given at
 * construction, or of the multi-editor's active graph editor. Redraw is switched off during the
 * recursive walk and restored afterwards.
 */
package com.cyderex.commons.mf.ui.actions;

import org.eclipse.gef.EditPartViewer;
import org.eclipse.jface.action.Action;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;

import com.cyderex.commons.mf.ui.MFImages;
import com.cyderex.commons.mf.ui.editors.MFGraphEditor;

/** Expands every item of the graph editor's outline tree. */
public class ExpandAllAction extends Action {

	/**
	 * Each public constructor sets exactly one of the two targets, leaving the other null.
	 */
	private final MFGraphEditor graphEditor;

	private final com.cyderex.commons.mf.ui.editors.MFMultiEditor multiEditor;

	/** Acts on the outline page the multi-page editor shows (else on its active graph editor's outline). */
	public ExpandAllAction(com.cyderex.commons.mf.ui.editors.MFMultiEditor multiEditor) {
		this((MFGraphEditor) null, multiEditor);
	}

	public ExpandAllAction(MFGraphEditor graphEditor) {
		this(graphEditor, null);
	}

	private ExpandAllAction(MFGraphEditor graphEditor, com.cyderex.commons.mf.ui.editors.MFMultiEditor multiEditor) {
		super("Expand All");
		this.graphEditor = graphEditor;
		this.multiEditor = multiEditor;
		setId(ExpandAllAction.class.getName());
		setImageDescriptor(MFImages.getDescriptor(MFImages.Key.EXPAND_ALL));
	}

	@Override
	public void run() {
		Control control = null;
		if (multiEditor != null) {
			Object page = multiEditor.getAdapter(org.eclipse.ui.views.contentoutline.IContentOutlinePage.class);
			control = page instanceof org.eclipse.ui.part.IPage ? ((org.eclipse.ui.part.IPage) page).getControl() : null;
		}
		// A fixed graph editor wins, while a multi-editor is asked for its active page on every
		// run, so the action follows page switches.
		MFGraphEditor editor = graphEditor != null ? graphEditor : multiEditor != null ? multiEditor.getActiveGraphEditor() : null;
		if (!(control instanceof Tree) && editor != null) {
			EditPartViewer viewer = editor.getOutlinePage() == null ? null : editor.getOutlinePage().getViewer();
			control = viewer == null ? null : viewer.getControl();
		}
		if (control instanceof Tree && !control.isDisposed()) {
			// Redraw stays off while items change so the tree repaints once, and finally turns it
			// back on even if the walk throws.
			control.setRedraw(false);
			try {
				for (TreeItem item : ((Tree) control).getItems()) {
					setExpanded(item);
				}
			} finally {
				control.setRedraw(true);
			}
		}
	}

	/**
	 * Expands the item before recursing depth-first into its children, so every nested level is
	 * opened.
	 */
	private static void setExpanded(TreeItem item) {
		item.setExpanded(true);
		for (TreeItem child : item.getItems()) {
			setExpanded(child);
		}
	}
}
