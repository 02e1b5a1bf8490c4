/*
 * Builds a master/details layout for the sub-elements page. The master side is a hierarchy section
 * whose tree viewer drives the selection, and the details side shows a page chosen for the
 * selected XML element. Pages are keyed by element name, so elements that share a name share one
 * details page built through PropertyDetailsFormPart. createMasterPart must run before getPage or
 * selectAndReveal, because both use the tree viewer it stores.
 */
package com.cyderex.ide.units.internal.editors;

import com.google.common.base.Preconditions;

import org.dom4j.Element;
import org.eclipse.core.resources.IMarker;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.forms.DetailsPart;
import org.eclipse.ui.forms.IDetailsPage;
import org.eclipse.ui.forms.IDetailsPageProvider;
import org.eclipse.ui.forms.IManagedForm;
import org.eclipse.ui.forms.MasterDetailsBlock;
import org.eclipse.ui.forms.widgets.FormToolkit;

final class SubElementsMasterDetailsBlock extends MasterDetailsBlock implements
		IDetailsPageProvider {

	private final SubElementsPage editorPage;

	/**
	 * Null until createMasterPart runs, and it is then passed to every details page this provider
	 * creates.
	 */
	private TreeViewer treeViewer;

	public SubElementsMasterDetailsBlock(SubElementsPage editorPage) {
		this.editorPage = Preconditions.checkNotNull(editorPage);
	}

	@Override
	protected void createMasterPart(IManagedForm managedForm, Composite parent) {
		FormToolkit toolkit = managedForm.getToolkit();
		sashForm.setSashWidth(4);
		PropertyHierarchyPart sectionPart = new PropertyHierarchyPart(parent,
				toolkit, editorPage);
		treeViewer = sectionPart.getTreeViewer();
		managedForm.addPart(sectionPart);
	}

	@Override
	protected void createToolBarActions(IManagedForm managedForm) {
	}

	@Override
	protected void registerPages(DetailsPart detailsPart) {
		// The details part caches at most this many pages at once, one for each distinct element
		// name.
		detailsPart.setPageLimit(10);
		detailsPart.setPageProvider(this);
	}

	@Override
	public Object getPageKey(Object object) {
		// Anything other than a dom4j Element gets a null key, so no details page is provided for
		// it.
		if (object instanceof Element) {
			return ((Element) object).getName();
		}
		return null;
	}

	@Override
	public IDetailsPage getPage(Object key) {
		if (key instanceof String) {
			return PropertyDetailsFormPart.newPage((String) key, editorPage,
					treeViewer);
		}
		return null;
	}

	public void selectAndReveal(Element propertyElement, IMarker marker) {
		// The current page is read only after the selection is set, since the new selection may
		// change which details page is showing; only IsEnabledDetailsPage pages receive the
		// marker.
		treeViewer.setSelection(new StructuredSelection(propertyElement), true);
		if (detailsPart.getCurrentPage() instanceof PropertyDetailsFormPart.IsEnabledDetailsPage) {
			((PropertyDetailsFormPart.IsEnabledDetailsPage) detailsPart.getCurrentPage())
					.selectAndReveal(marker);
		}
	}
}
