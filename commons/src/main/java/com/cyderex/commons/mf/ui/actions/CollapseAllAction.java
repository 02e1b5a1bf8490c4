package com.cyderex.commons.mf.ui.actions;

import org.eclipse.gef.EditPartViewer;
import org.eclipse.jface.action.Action;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;

import com.cyderex.commons.mf.ui.MFImages;
import com.cyderex.commons.mf.ui.editors.MFGraphEditor;

/** Collapses every item of the graph editor's outline tree. */
public class CollapseAllAction extends Action {

	private final MFGraphEditor graphEditor;

	public CollapseAllAction(MFGraphEditor graphEditor) {
		super("Collapse All");
		this.graphEditor = graphEditor;
		setId(CollapseAllAction.class.getName());
		setImageDescriptor(MFImages.getDescriptor(MFImages.Key.COLLAPSE_ALL));
	}

	@Override
	public void run() {
		EditPartViewer viewer = graphEditor.getOutlinePage() == null ? null : graphEditor.getOutlinePage().getViewer();
		Control control = viewer == null ? null : viewer.getControl();
		if (control instanceof Tree && !control.isDisposed()) {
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

	private static void setExpanded(TreeItem item) {
		item.setExpanded(false);
		for (TreeItem child : item.getItems()) {
			setExpanded(child);
		}
	}
}
