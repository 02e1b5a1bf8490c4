/*
 * Provides the Units page of the layout configuration editor, which builds a master/details block
 * when its form content is created and later uses it to reveal a unit configuration named by a
 * marker.
 */
package com.cyderex.ide.styles.internal.editors;

import com.cyderex.ide.styles.core.IElementLayout;
import com.cyderex.ide.styles.editors.LayoutConfigurationEditor;

import org.dom4j.Element;
import org.eclipse.core.resources.IMarker;
import org.eclipse.ui.forms.AbstractFormPart;
import org.eclipse.ui.forms.IFormPart;
import org.eclipse.ui.forms.IManagedForm;
import org.eclipse.ui.forms.editor.FormEditor;
import org.eclipse.ui.forms.widgets.ScrolledForm;
import org.eclipse.ui.ide.IGotoMarker;

public class UnitsPage extends LayoutConfigurationEditorPage implements IGotoMarker {

	/**
	 * Assigned at the end of createFormContent, and gotoMarker uses it.
	 */
	UnitsMasterDetailsBlock masterDetailsBlock;

	/**
	 * Form page constructor
	 */
	public UnitsPage(FormEditor editor, boolean readonly) {
		super(editor, "units", "Units", readonly);
	}

	@Override
	protected void createFormContent(IManagedForm managedForm) {
		super.createFormContent(managedForm);
		ScrolledForm form = managedForm.getForm();
		form.setText("Units");
		UnitsMasterDetailsBlock masterDetailsBlock = new UnitsMasterDetailsBlock((LayoutConfigurationEditor) getEditor(),
				this);
		masterDetailsBlock.createContent(managedForm);
		this.masterDetailsBlock = masterDetailsBlock;
	}

	@Override
	public void refresh() {
		IManagedForm managedForm = getManagedForm();
		if (managedForm != null) {
			IFormPart[] parts = getManagedForm().getParts();
			if (parts != null && parts.length > 0 && parts[0] instanceof AbstractFormPart) {
				AbstractFormPart abstractFormPart = (AbstractFormPart) parts[0];
				// Only the first form part is marked stale; any other parts are left untouched.
				abstractFormPart.markStale();
			}
		}
	}

	public void gotoMarker(IMarker marker) {
		getEditor().setActivePage(getId());
		Element unitConfig = null;
		String unitType = marker.getAttribute("unitType", null);
		if (unitType != null) {
			// Selects the first UnitConfiguration child of the layout element whose unitType
			// attribute equals the marker's value, or null if none matches.
			unitConfig = (Element) getLayoutElement().selectSingleNode("UnitConfiguration[@unitType='" + unitType + "']");
		}
		String layoutTypeString = marker.getAttribute("layoutType", null);
		// Both attributes are required, and layoutType must name an IElementLayout.Type constant,
		// since valueOf throws on any other string.
		if (unitConfig != null && layoutTypeString != null) {
			masterDetailsBlock.reveal(unitConfig, IElementLayout.Type.valueOf(layoutTypeString));
		}
	}

}
