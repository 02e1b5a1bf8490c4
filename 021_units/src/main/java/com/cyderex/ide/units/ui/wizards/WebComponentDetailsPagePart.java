/*
 * Details part of the component wizard for WEB-type projects: it shows an empty one-column panel
 * and only checks whether the service file named in the sub-wizard context already exists.
 */
package com.cyderex.ide.units.ui.wizards;

import com.cyderex.ide.components.core.ComponentsCore;
import com.cyderex.ide.components.core.ComponentsProjectType;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.layout.GridLayoutFactory;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;

final class WebComponentDetailsPagePart extends AbstractComponentDetailsPagePart<WebComponentSubWizardContext> {

    WebComponentDetailsPagePart(ComponentDetailsWizardPage wizardPage) {
        super(wizardPage, ComponentsProjectType.WEB);
    }

    @Override
    Composite createControlPanel(Composite parent) {
        Composite panel = new Composite(parent, SWT.NONE);
        // remove forced Dialog font from caller into created
        // controls
        panel.setFont(panel.getParent().getFont());
        // The panel holds no widgets; zero margins and spacing stop it from adding any padding to
        // the page.
        GridLayoutFactory.swtDefaults().numColumns(1).equalWidth(false).spacing(0, 0).margins(0, 0).applyTo(panel);
        return panel;
    }
    
    @Override
    void doDispose() {
    	// Nothing to dispose.
    }

    @Override
    void doUpdate(boolean visible) {
        // Nothing to update.
    }

    @Override
    Status validate() {
        ComponentsCore.ServiceInfo serviceInfo = getSubComponentWizardContext().getServiceInfo();
        if (serviceInfo.serviceFile.exists()) {
            return new Status(IStatus.WARNING, "unknown", 0, "The service " + serviceInfo.serviceFile.getProjectRelativePath() + " already exists.", null);
        }
        return null;
    }

}
