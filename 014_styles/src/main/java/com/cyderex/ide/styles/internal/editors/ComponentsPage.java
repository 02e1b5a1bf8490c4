/*
 * Provides the form editor page for component layout configuration. It builds a master-details
 * block and keeps it in bl so marker navigation can reach it. refresh marks the first managed form
 * part stale instead of reloading anything directly. gotoMarker activates this page, finds the
 * ComponentConfiguration named by the marker's componentType, and reveals the marker's layoutType.
 */
package com.cyderex.ide.styles.internal.editors;

import com.cyderex.ide.styles.core.IElementLayout;
import com.cyderex.ide.styles.editors.LayoutConfigurationEditor;
import com.cyderex.mf.ui.editors.FormEditors;

import org.dom4j.Element;
import org.eclipse.core.resources.IMarker;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.forms.AbstractFormPart;
import org.eclipse.ui.forms.IFormPart;
import org.eclipse.ui.forms.IManagedForm;
import org.eclipse.ui.forms.widgets.ScrolledForm;
import org.eclipse.ui.ide.IGotoMarker;

public class ComponentsPage extends LayoutConfigurationEditorPage implements IGotoMarker {

    public ComponentsPage(LayoutConfigurationEditor editor, boolean readOnly) {
        // The id "units" is what gotoMarker passes to setActivePage.
        super(editor, "units", "Components", readOnly);
    }

    ComponentsMasterDetailsBlock bl;

    @Override
    protected void createFormContent(IManagedForm managedForm) {
        super.createFormContent(managedForm);
        ScrolledForm form = managedForm.getForm();
        form.setText("Components");
        form.setExpandHorizontal(true);

        ComponentsMasterDetailsBlock block = new ComponentsMasterDetailsBlock(getEditor(), this);
        block.createContent(managedForm);
		bl = block;

        fillBody(managedForm);
    }

    private void fillBody(IManagedForm managedForm) {
        Composite body = managedForm.getForm().getBody();
        FormEditors.setGridLayoutSashBorder(body, 2);
    }

    @Override
    public void refresh() {
        IManagedForm form = getManagedForm();
        if (form != null) {
            IFormPart[] parts = getManagedForm().getParts();
            // Only the first registered part is marked stale, which leaves the reload to the
            // form's next refresh cycle; a form that is not created yet, or that has no parts, is
            // skipped.
            if (parts != null && parts.length > 0 && parts[0] instanceof AbstractFormPart) {
                ((AbstractFormPart) parts[0]).markStale();
            }
        }
    }

    public void gotoMarker(IMarker marker) {
        getEditor().setActivePage(getId());
        String componentType= marker.getAttribute("componentType", null);
        Element unitConfig= null;
        // Without a componentType attribute, no lookup happens and nothing is revealed.
        if (componentType != null) {
            unitConfig= (Element) getLayoutElement()
                    .selectSingleNode("ComponentConfiguration[@componentType='" + componentType + "']");
        }
        String layoutTypeString= marker.getAttribute("layoutType", null);
        // Both attributes must be present, and bl is set only once createFormContent has run.
        // valueOf throws IllegalArgumentException when the string names no IElementLayout.Type.
        if (unitConfig != null && layoutTypeString != null) {
            bl.reveal(unitConfig, IElementLayout.Type.valueOf(layoutTypeString));
        }
    }
}
