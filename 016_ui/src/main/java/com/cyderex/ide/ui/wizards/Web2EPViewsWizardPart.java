/*
 * Pairs a domain model part and a view selection part behind one object and forwards each call to
 * the part it concerns. Domain model data and its panel go to the first part; the project name,
 * merging views and views panel go to the second. setVisible reaches both parts.
 */
package com.cyderex.ide.ui.wizards;

import com.cyderex.ide.ui.wizards.WebToEnterpriseImportProjectWizardContext.MergingDomainModel;
import com.cyderex.ide.ui.wizards.WebToEnterpriseImportProjectWizardContext.MergingView;

import java.util.Collection;

import org.eclipse.swt.widgets.Composite;

final class Web2EPViewsWizardPart {

    private final Web2EPViewsDomainModelPart domainModelPartGroup;
    /**
     * Created together with the wizard part, so values can be set on it before any panel exists;
     * it draws them once its panel arrives.
     */
    private final Web2EPViewsSelectionPart viewsSelectionPart;

    public Web2EPViewsWizardPart() {
        super();
        domainModelPartGroup = new Web2EPViewsDomainModelPart();
        viewsSelectionPart = new Web2EPViewsSelectionPart();
    }

    public void setMergingDomainModels(Collection<MergingDomainModel> mergingDomainModels) {
        domainModelPartGroup.setMergingDataModels(mergingDomainModels);
    }

    public void setDataModelsPanel(Composite dataModelsPanel) {
        domainModelPartGroup.setPanel(dataModelsPanel);
    }

    public void setWebModelProjectName(String webModelProjectName) {
        viewsSelectionPart.setWebModelProjectName(webModelProjectName);
    }

    public void setMergingViews(Collection<MergingView> mergingViews) {
        viewsSelectionPart.setMergingViews(mergingViews);
    }

    /**
     * Forwards to Web2EPViewsSelectionPart.setPanel, which fails if a panel was already set.
     */
    public void setViewsPanel(Composite viewsPanel) {
        viewsSelectionPart.setPanel(viewsPanel);
    }

    public void setVisible(boolean visible) {
        domainModelPartGroup.setVisible(visible);
        viewsSelectionPart.setVisible(visible);
    }

}
