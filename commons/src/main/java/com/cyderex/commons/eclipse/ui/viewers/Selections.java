package com.cyderex.commons.eclipse.ui.viewers;

import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.Viewer;

public class Selections {

	public static final IStructuredSelection EMPTY = StructuredSelection.EMPTY;

	protected Selections() {
	}

	/** The selection as a structured one: the empty selection when it is null or not structured. */
	public static IStructuredSelection toStructuredSelection(ISelection selection) {
		return selection instanceof IStructuredSelection ? (IStructuredSelection) selection : EMPTY;
	}

	/** The element when exactly one is selected, else null. */
	public static Object getSingleElement(ISelection selection) {
		IStructuredSelection sel = toStructuredSelection(selection);
		return sel.size() == 1 ? sel.getFirstElement() : null;
	}

	public static Object getSingleElement(Viewer viewer) {
		return viewer != null ? getSingleElement(viewer.getSelection()) : null;
	}

	/** The first selected element, or null. */
	public static Object getFirstElement(ISelection selection) {
		return toStructuredSelection(selection).getFirstElement();
	}
}
