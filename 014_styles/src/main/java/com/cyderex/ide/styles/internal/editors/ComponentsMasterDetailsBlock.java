/*
 * Pairs the components table (the master) with one details part. Every dom4j Element selection
 * maps to the same page key, so a single ViewComponentDetailsFormPart serves all rows. reveal
 * selects an element in the table and then asks the details part to show one layout type.
 */
package com.cyderex.ide.styles.internal.editors;

import com.cyderex.ide.styles.core.IElementLayout;
import com.cyderex.ide.styles.editors.LayoutConfigurationEditor;

import org.dom4j.Element;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.forms.DetailsPart;
import org.eclipse.ui.forms.IDetailsPage;
import org.eclipse.ui.forms.IDetailsPageProvider;
import org.eclipse.ui.forms.IManagedForm;
import org.eclipse.ui.forms.MasterDetailsBlock;
import org.eclipse.ui.forms.widgets.FormToolkit;

public class ComponentsMasterDetailsBlock extends MasterDetailsBlock implements IDetailsPageProvider {

	private LayoutConfigurationEditorPage editorPage;

	private ComponentsHierarchyPart unitHierarchy;
	
	private ViewComponentDetailsFormPart unitDetails;
	
	public ComponentsMasterDetailsBlock(LayoutConfigurationEditor editor, LayoutConfigurationEditorPage editorPage) {
		this.editorPage = editorPage;
		
		// The details part exists from construction, but the table is made only in
		// createMasterPart, so reveal needs the block's content to have been created.
		unitDetails = new ViewComponentDetailsFormPart(editorPage);
	}

	protected void createMasterPart(IManagedForm managedForm, Composite parent) {
		FormToolkit toolkit = managedForm.getToolkit();
		sashForm.setSashWidth(4);
		unitHierarchy = new ComponentsHierarchyPart(parent, toolkit, editorPage);
		managedForm.addPart(unitHierarchy);
	}
	
	protected void createToolBarActions(IManagedForm managedForm) {}

	protected void registerPages(DetailsPart detailsPart) {
		// Only one page key is ever produced, so the limit of 10 does not come into play.
		detailsPart.setPageLimit(10);
		detailsPart.setPageProvider(this);
	}

	public Object getPageKey(Object object) {
		if (object instanceof Element) {
			// Any Element selection maps to the single key "", and anything else gets no details
			// page.
			return "";
		}
		return null;
	}

	public IDetailsPage getPage(Object key) {
		if (key instanceof String) {
			return unitDetails;
		}
		return null;
	}

	public void reveal(Element unitConfig, IElementLayout.Type layoutType) {
		// The selection is set first so it reaches the details part through the form before reveal
		// targets the layout type; passing true also scrolls the row into view.
		unitHierarchy.getViewer().setSelection(new StructuredSelection(unitConfig), true);
		unitDetails.reveal(layoutType);
	}
	
}
