/*
 * A GEF tree viewer that keeps its graph editor and, once its SWT control exists, hooks an
 * optional tree listener onto it.
 */
package com.cyderex.commons.mf.ui.editors;

import org.eclipse.gef.ui.parts.TreeViewer;
import org.eclipse.swt.events.TreeListener;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Tree;

/** The tree viewer of the outlines; the editor's tree listener (expand/collapse) is hooked on its tree. */
public class MFGraphTreeViewer extends TreeViewer {

	private final MFGraphEditor graphEditor;

	private final TreeListener treeListener;

	public MFGraphTreeViewer(MFGraphEditor graphEditor, TreeListener treeListener) {
		this.graphEditor = graphEditor;
		this.treeListener = treeListener;
	}

	public MFGraphEditor getGraphEditor() {
		return graphEditor;
	}

	@Override
	public Control createControl(Composite parent) {
		Control control = super.createControl(parent);
		// The listener is added only when one was given and the base class produced a Tree;
		// otherwise the control is returned as it is.
		if (treeListener != null && control instanceof Tree) {
			((Tree) control).addTreeListener(treeListener);
		}
		return control;
	}
}
