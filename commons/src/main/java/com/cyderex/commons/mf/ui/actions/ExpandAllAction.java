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

	private final MFGraphEditor graphEditor;

	public ExpandAllAction(MFGraphEditor graphEditor) {
		super("Expand All");
		this.graphEditor = graphEditor;
		setId(ExpandAllAction.class.getName());
		setImageDescriptor(MFImages.getDescriptor(MFImages.Key.EXPAND_ALL));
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
		item.setExpanded(true);
		for (TreeItem child : item.getItems()) {
			setExpanded(child);
		}
	}
}
