/*
 * Builds the first panel of the resources page as a white panel with a declared-resources section
 * above an always-required section. The declared section takes the extra height, while the
 * always-required section keeps its natural height. Dispose, update, table selection listeners and
 * selection requests are forwarded to these two sub-parts.
 */
package com.cyderex.ide.styles.internal.editors;

import com.google.common.base.Strings;

import org.eclipse.draw2d.ColorConstants;
import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.layout.GridLayoutFactory;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.ui.forms.widgets.FormToolkit;

final class ResourcesPart extends AbstractResourcesPagePart {

    static final int CONTROL_BUTTONS_WIDTH = 90;
    private final DeclaredResourcesPart fDeclaredResourcesPart;
    private final AlwaysRequiredResourcesPart fAlwaysRequiredResourcesPart;

    ResourcesPart(final ResourcesPage resourcesPage) {
        super(resourcesPage);
        fDeclaredResourcesPart = new DeclaredResourcesPart(resourcesPage);
        fAlwaysRequiredResourcesPart = new AlwaysRequiredResourcesPart(resourcesPage);
    }

    @Override
    Composite createControlPanel(Composite parent, FormToolkit toolkit) {
        Composite panel = new Composite(parent, SWT.NONE);
        panel.setBackground(ColorConstants.white);
        panel.setFont(panel.getParent().getFont());
        GridDataFactory.fillDefaults().grab(true, true).applyTo(panel);
        // extendedMargins takes left, right, top and bottom, so the panel has 6, 3, 12 and 7
        // pixels of padding with no base margins.
        GridLayoutFactory.swtDefaults().margins(0, 0).extendedMargins(6, 3, 12, 7).applyTo(panel);
        Control declaredControl = fDeclaredResourcesPart.createControl(panel, toolkit);
        GridDataFactory.fillDefaults().grab(true, true).applyTo(declaredControl);
        Control alwaysRequiredControl = fAlwaysRequiredResourcesPart.createControl(panel, toolkit);
        // Grabs horizontally only, so when space grows all of the extra height goes to the
        // declared section above.
        GridDataFactory.fillDefaults().grab(true, false).applyTo(alwaysRequiredControl);
        return panel;
    }

    @Override
    void doDispose() {
        fDeclaredResourcesPart.dispose();
        fAlwaysRequiredResourcesPart.dispose();
    }

    @Override
    void doUpdate() {
        fDeclaredResourcesPart.update();
        fAlwaysRequiredResourcesPart.update();
    }

    void addResTableSelectionListener(DeclaredResourcesTablePart.IResTableSelectionListener listener) {
        fDeclaredResourcesPart.addResTableSelectionListener(listener);
    }

    /**
     * Passes the declared part's boolean result through unchanged to ResourcesPage.
     */
    boolean selectedResourceModel(String resourceName) {
        return fDeclaredResourcesPart.selectedResourceModel(resourceName);
    }

    void selectedRequiredResources(String requiredResourceNames) {
        // A null or empty name string is ignored without expanding the section. Otherwise the
        // always-required section is expanded first and its entries are selected afterwards.
        if (Strings.isNullOrEmpty(requiredResourceNames)) {
            return;
        }
        fAlwaysRequiredResourcesPart.setExpanded(true);
        fAlwaysRequiredResourcesPart.selectedRequiredResources(requiredResourceNames);
    }

}
