package com.cyderex.commons.mf.ui.viewers;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.ui.properties.MFPropertySection;
import com.cyderex.commons.mf.ui.views.properties.tabbed.TabbedPropertySheetPage;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.eclipse.gef.EditPart;
import org.eclipse.gef.EditPartViewer;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.ui.IPageLayout;
import org.eclipse.ui.IViewPart;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.part.IPage;
import org.eclipse.ui.views.properties.PropertySheet;

/**
 * Turns selections (of edit parts, tree items or elements) into model elements and back.
 */
public final class SelectionHelper {

	private SelectionHelper() {
	}

	/**
	 * The model element of the selection: with single set, only when exactly one object is
	 * selected; else the first one that stands for a model element. Null when there is none.
	 */
	public static IMFElement getModelElement(ISelection selection, boolean single) {
		if (!(selection instanceof IStructuredSelection) || selection.isEmpty()) {
			return null;
		}
		IStructuredSelection ss = (IStructuredSelection) selection;
		if (single) {
			return ss.size() == 1 ? MFPropertySection.toModel(ss.getFirstElement()) : null;
		}
		for (Iterator<?> it = ss.iterator(); it.hasNext();) {
			IMFElement e = MFPropertySection.toModel(it.next());
			if (e != null) {
				return e;
			}
		}
		return null;
	}

	/**
	 * The model elements of the selection, without repetitions. With all set, an object that
	 * stands for no model element gives an empty list; else such objects are skipped.
	 */
	public static List<IMFElement> getModelElements(ISelection selection, boolean all) {
		if (!(selection instanceof IStructuredSelection) || selection.isEmpty()) {
			return Collections.emptyList();
		}
		List<IMFElement> result = new ArrayList<IMFElement>();
		for (Iterator<?> it = ((IStructuredSelection) selection).iterator(); it.hasNext();) {
			IMFElement e = MFPropertySection.toModel(it.next());
			if (e == null) {
				if (all) {
					return Collections.emptyList();
				}
			} else if (!result.contains(e)) {
				result.add(e);
			}
		}
		return result;
	}

	/**
	 * A selection of the viewer's edit parts of models: one element, a collection of elements or
	 * a selection of them. Elements without an edit part in the viewer are left out.
	 */
	public static ISelection createNewSelection(Object models, EditPartViewer viewer) {
		Collection<?> elements;
		if (models instanceof IStructuredSelection) {
			elements = ((IStructuredSelection) models).toList();
		} else if (models instanceof Collection) {
			elements = (Collection<?>) models;
		} else if (models == null) {
			elements = Collections.emptyList();
		} else {
			elements = Collections.singletonList(models);
		}
		List<Object> parts = new ArrayList<Object>();
		for (Object o : elements) {
			Object model = o instanceof EditPart ? ((EditPart) o).getModel() : o;
			Object part = viewer != null ? viewer.getEditPartRegistry().get(model) : null;
			if (part != null && !parts.contains(part)) {
				parts.add(part);
			}
		}
		return new StructuredSelection(parts);
	}

	/** Removes the elements that have an ancestor in the collection too. */
	public static void removeDescendants(Collection<IMFElement> elements) {
		List<IMFElement> copy = new ArrayList<IMFElement>(elements);
		for (IMFElement e : copy) {
			for (IMFElement p = e.getParentElement(); p != null; p = p.getParentElement()) {
				if (copy.contains(p)) {
					elements.remove(e);
					break;
				}
			}
		}
	}

	/**
	 * The MF page of the Properties view of the active workbench page, or null; with
	 * onlyIfVisible set, only when the view is visible.
	 */
	public static TabbedPropertySheetPage retrieveTabbedPropertySheetPage(boolean onlyIfVisible) {
		if (!PlatformUI.isWorkbenchRunning()) {
			return null;
		}
		IWorkbenchWindow window = PlatformUI.getWorkbench().getActiveWorkbenchWindow();
		IWorkbenchPage page = window != null ? window.getActivePage() : null;
		if (page == null) {
			return null;
		}
		IViewPart view = page.findView(IPageLayout.ID_PROP_SHEET);
		if (!(view instanceof PropertySheet) || (onlyIfVisible && !page.isPartVisible(view))) {
			return null;
		}
		IPage current = ((PropertySheet) view).getCurrentPage();
		return current instanceof TabbedPropertySheetPage ? (TabbedPropertySheetPage) current : null;
	}

	/** Refreshes the tab shown in the Properties view (none before the view showed one). */
	public static void refreshCurrentPropertyTab() {
		TabbedPropertySheetPage page = retrieveTabbedPropertySheetPage(false);
		if (page != null && page.getCurrentTab() != null && page.getControl() != null && !page.getControl().isDisposed()) {
			page.refresh();
		}
	}
}
