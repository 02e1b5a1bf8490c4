package com.cyderex.commons.mf.ui.editors;

import org.eclipse.swt.widgets.Composite;

import com.cyderex.commons.mf.IMFElement;

/**
 * The breadcrumb of a graph editor: a bar naming the elements from the element shown up to the
 * editor's element, each offering its siblings or children in a drop-down; choosing an element
 * shows it.
 */
public interface IMFBreadcrumb {

	/** Makes the (empty) bar the items go into. */
	Composite createBreadcrumbBar(Composite parent);

	/**
	 * Shows (or hides) the bar, filled with the items from the input element up to the editor's
	 * element.
	 */
	void setVisible(boolean visible, Composite breadcrumbBar, IMFElement graphEditorElement,
			IMFElement graphEditorInputElement);

	/** Shows the element chosen in the breadcrumb. */
	void jumpTo(IMFElement element);

	void dispose();
}
