/*
 * Joins the logic tree to its detail pages. createMasterPart builds the LogicHierarchyPart and
 * keeps its tree viewer. The block is its own page provider: an element's name is the page key,
 * and LogicDetailsFormPart.newPage builds the page for that key. selectAndReveal selects an
 * element and then forwards a marker to the page now shown.
 */
package com.cyderex.ide.units.internal.editors;

import com.cyderex.ide.units.editors.AbstractPluginElementFormEditor;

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

public class LogicMasterDetailsBlock extends MasterDetailsBlock implements
		IDetailsPageProvider {

	private LogicPage editorPage;
	private TreeViewer treeViewer;

	/**
	 * The editor argument is not kept; everything is reached through editorPage.
	 */
	public LogicMasterDetailsBlock(AbstractPluginElementFormEditor<?> editor,
			LogicPage editorPage) {
		this.editorPage = editorPage;
	}

	protected void createMasterPart(IManagedForm managedForm, Composite parent) {
		FormToolkit toolkit = managedForm.getToolkit();
		sashForm.setSashWidth(4);
		LogicHierarchyPart sectionPart = new LogicHierarchyPart(parent, toolkit,
				editorPage);
		treeViewer = sectionPart.getTreeViewer();
		managedForm.addPart(sectionPart);
	}

	protected void createToolBarActions(IManagedForm managedForm) {
	}

	protected void registerPages(DetailsPart detailsPart) {
		// The details part keeps up to ten pages built for different keys.
		detailsPart.setPageLimit(10);
		detailsPart.setPageProvider(this);
	}

	/**
	 * Example: an AutoExpand element gives the key "AutoExpand", which getPage turns into a
	 * ScriptPage; non-Element objects get no key.
	 */
	public Object getPageKey(Object object) {
		if (object instanceof Element) {
			return ((Element) object).getName();
		} else
			return null;
	}

	public IDetailsPage getPage(Object key) {
		if (key instanceof String) {
			return LogicDetailsFormPart.newPage((String) key, editorPage,
					treeViewer);
		}
		return null;
	}

	/**
	 * Selecting first makes the details part switch to the element's page, so the marker goes to
	 * that page; other page types ignore the marker.
	 */
	public void selectAndReveal(Element scriptElement, IMarker marker) {
		treeViewer.setSelection(new StructuredSelection(scriptElement), true);
		if (detailsPart.getCurrentPage() instanceof LogicDetailsFormPart)
			((LogicDetailsFormPart) detailsPart.getCurrentPage())
					.selectAndReveal(marker);
	}

}
