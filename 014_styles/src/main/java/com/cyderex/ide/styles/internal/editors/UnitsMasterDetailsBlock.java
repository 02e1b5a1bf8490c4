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

/**
 * The Class UnitsMasterDetailsBlock create the Master-Details page.
 */
public class UnitsMasterDetailsBlock extends MasterDetailsBlock implements
		IDetailsPageProvider {

	private LayoutConfigurationEditorPage editorPage;

	private UnitsHierarchyPart unitHierarchy;

	private UnitDetailsFormPart unitDetails; 

	/**
	 * Instantiates a new units master_details block.
	 * 
	 * @param editor the editor
	 * @param editorPage the editor page
	 */
	public UnitsMasterDetailsBlock(LayoutConfigurationEditor editor,
			LayoutConfigurationEditorPage editorPage) {
		this.editorPage = editorPage;
		// A single details page is created here and shared for every selected element; reveal
		// relies on it.
		this.unitDetails = new UnitDetailsFormPart(editorPage);
	}

	/*
	 * (non-Javadoc)
	 * @see
	 * org.eclipse.ui.forms.MasterDetailsBlock#createMasterPart(org.eclipse.ui.
	 * forms.IManagedForm, org.eclipse.swt.widgets.Composite)
	 */
	protected void createMasterPart(IManagedForm managedForm, Composite parent) {
		final FormToolkit toolkit = managedForm.getToolkit();

		unitHierarchy = new UnitsHierarchyPart(parent, toolkit, editorPage);
		// The part is registered so the managed form can deliver its selection events and
		// refreshes.
		managedForm.addPart(unitHierarchy);
	}

	/*
	 * (non-Javadoc)
	 * @see
	 * org.eclipse.ui.forms.MasterDetailsBlock#createToolBarActions(org.eclipse
	 * .ui.forms.IManagedForm)
	 */
	protected void createToolBarActions(IManagedForm managedForm) {
		// do nothing
	}

	/*
	 * (non-Javadoc)
	 * @see
	 * org.eclipse.ui.forms.MasterDetailsBlock#registerPages(org.eclipse.ui.
	 * forms.DetailsPart)
	 */
	protected void registerPages(DetailsPart detailsPart) {
		detailsPart.setPageLimit(10);
		detailsPart.setPageProvider(this);
	}

	/*
	 * (non-Javadoc)
	 * @see org.eclipse.ui.forms.IDetailsPageProvider#getPageKey(java.lang.Object)
	 */
	public Object getPageKey(Object object) {
		// Every Element maps to the same key, so all selections share one page. Other objects get
		// no key and so no page.
		if (object instanceof Element) {
			return ""; //$NON-NLS-1$
		}
		return null;
	}

	/*
	 * (non-Javadoc)
	 * @see org.eclipse.ui.forms.IDetailsPageProvider#getPage(java.lang.Object)
	 */
	public IDetailsPage getPage(Object key) {
		if (key instanceof String) {
			return unitDetails;
		}
		return null;
	}

	/**
	 * Reveal.
	 * 
	 * @param unitConfig the unit config
	 * @param layoutType the layout type
	 */
	public void reveal(Element unitConfig, IElementLayout.Type layoutType) {
		// Call this only after createMasterPart has set unitHierarchy. Selecting the element first
		// sends it to the details page, so the combo focused next belongs to that element.
		unitHierarchy.getViewer().setSelection(new StructuredSelection(unitConfig), true);
		unitDetails.reveal(layoutType);
	}

}
