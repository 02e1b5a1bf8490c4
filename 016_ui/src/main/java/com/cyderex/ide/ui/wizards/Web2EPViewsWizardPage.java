/*
 * Wizard page that builds two stacked panels, one for domain models and one for view selection,
 * and hands each to a shared Web2EPViewsWizardPart that fills them with widgets. The page starts
 * incomplete and is marked complete the first time it is shown. Visibility changes are also
 * forwarded to the part.
 */
package com.cyderex.ide.ui.wizards;

import com.google.common.base.Preconditions;

import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.layout.GridLayoutFactory;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

class Web2EPViewsWizardPage extends WizardPage {

    private final Web2EPViewsWizardPart part;

    public Web2EPViewsWizardPage(Web2EPViewsWizardPart part) {
        super(Web2EPViewsWizardPage.class.getSimpleName(), null, null);
        setTitle("DomainModel and Views configuration");
        setMessage("Configure how the source WebProject elements are imported.");
        this.part = part;

        // A null part fails here with NullPointerException, after the field has already been
        // assigned.
        Preconditions.checkNotNull(part);

        setPageComplete(false);
    }

    @Override
    public void createControl(Composite parent) {
        setControl(doCreateControl(parent));
    }

    protected Control doCreateControl(Composite parent) {
        Composite panel = new Composite(parent, SWT.NONE);
        panel.setFont(panel.getParent().getFont());
        GridDataFactory.fillDefaults().grab(true, true).applyTo(panel);
        GridLayoutFactory.swtDefaults().spacing(0, 10).applyTo(panel);
        // The data models panel grabs only horizontal space, while the views panel below grabs
        // both directions, so any extra height goes to the view table.
        Composite dataModelsPanel = new Composite(panel, SWT.NONE);
        dataModelsPanel.setFont(dataModelsPanel.getParent().getFont());
        GridDataFactory.fillDefaults().grab(true, false).applyTo(dataModelsPanel);
        GridLayoutFactory.swtDefaults().spacing(0, 0).margins(0, 0).applyTo(dataModelsPanel);
        part.setDataModelsPanel(dataModelsPanel);

        Composite viewsPanel = new Composite(panel, SWT.NONE);
        viewsPanel.setFont(viewsPanel.getParent().getFont());
        GridDataFactory.fillDefaults().grab(true, true).applyTo(viewsPanel);
        GridLayoutFactory.swtDefaults().spacing(0, 0).margins(0, 0).applyTo(viewsPanel);
        // The views part accepts its panel only once, so this control must be created a single
        // time per part.
        part.setViewsPanel(viewsPanel);
        return panel;
    }

    @Override
    public void setVisible(boolean visible) {
        // Completion is never reset on hide, so once the page has been shown it stays complete.
        if (visible) {
            setPageComplete(true);
        }
        super.setVisible(visible);
        part.setVisible(visible);
    }
}
