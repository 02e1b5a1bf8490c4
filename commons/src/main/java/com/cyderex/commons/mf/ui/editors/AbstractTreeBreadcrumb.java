package com.cyderex.commons.mf.ui.editors;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.ui.viewers.IMFElementLabelProvider;

/**
 * The breadcrumb of a graph editor: its items name the elements from the editor's input up to the
 * root, with the label provider's text and image; choosing an element opens it in the editor.
 */
public abstract class AbstractTreeBreadcrumb {

	protected final MFGraphEditor graphEditor;
	protected final IMFElementLabelProvider labelProvider;

	protected AbstractTreeBreadcrumb(MFGraphEditor graphEditor, IMFElementLabelProvider labelProvider) {
		this.graphEditor = graphEditor;
		this.labelProvider = labelProvider;
	}

	/** Whether the element's children are offered below it (and it can be an editor input). */
	protected boolean canHaveChildren(IMFElement element) {
		return !element.getChildren().isEmpty();
	}

	/** The editor input for a chosen element: the nearest element, from it upwards, that can have children. */
	protected IMFElement computeNewGraphEditorInputElement(IMFElement after) {
		IMFElement element = after;
		while (element != null && !canHaveChildren(element)) {
			element = element.getParentElement();
		}
		return element;
	}
}
