/*
 * Defines the launch-configuration tab for a cloud deployment model: it decides which deploy
 * attributes it shows and hands the model properties to a PropertiesTabPart bound to
 * MODEL_PROPERTIES. The part's control must be built by createPropertiesControl before the
 * initialize, default and apply hooks run; otherwise their state check fails and the error is only
 * logged.
 */
package com.cyderex.ide.deploy.ui.launching.tabs;

import com.google.common.base.Preconditions;
import com.cyderex.cloud.CloudServiceType;
import com.cyderex.commons.eclipse.core.debug.ILaunchAttributeProviderContext;
import com.cyderex.commons.eclipse.core.runtime.Logs;
import com.cyderex.ide.deploy.core.WebProjectPropertiesProvider;
import com.cyderex.ide.deploy.core.launching.DeployLaunchAttribute;
import com.cyderex.ide.deploy.ui.DeployUI;

import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.debug.core.ILaunchConfigurationWorkingCopy;
import org.eclipse.swt.custom.CTabItem;
import org.eclipse.swt.widgets.Composite;

final class CloudModelTab extends AbstractWebModelTab {

    /**
     * Holds the editor for MODEL_PROPERTIES; it is created in the constructor, but its controls
     * are built only later in createPropertiesControl.
     */
    private final PropertiesTabPart fPropertiesTabPart;

    CloudModelTab(final WebProjectPropertiesProvider webProjectPropertiesProvider, final CloudServiceType serviceType) {
        super(webProjectPropertiesProvider);
        // A null service type throws NullPointerException before any field is set.
        Preconditions.checkNotNull(serviceType);
        this.fPropertiesTabPart = new PropertiesTabPart(this, DeployLaunchAttribute.MODEL_PROPERTIES);
    }

    @Override
    protected String getBaseWebProjectNodeTag() {
        return "WebProject";
    }

    @Override
    protected void createPropertiesControl(final Composite area, final DeployLaunchAttribute cat, final CTabItem item) {
        // Ignores cat and item; the part builds its control inside area and keeps this tab as its
        // owner.
        this.fPropertiesTabPart.createControl(area, this);
    }

    @Override
    boolean doIsSupported(final DeployLaunchAttribute attr) {
        if (LocalEnterpriseModelTab.isReservedOnlyForEnterpriseProject(attr))
            return false;
        if (BPMProcessesModelTab.isReservedOnlyForBPMProcesses(attr))
            return false;
        if (DeployLaunchAttribute.OUTPUT_PATH == attr)
            return false;
        return true;
    }

    protected void doAdditionalInitializeFrom(final ILaunchConfiguration configuration) {
        try {
            Preconditions.checkState(this.fPropertiesTabPart.isCreated());
            this.fPropertiesTabPart.select(configuration);
        } catch (final Throwable exception) {
            Logs.logError(exception, exception.getLocalizedMessage(), DeployUI.getDefault().getBundle());
        }
    }

    protected void doAdditionalPerformDefault(final ILaunchConfigurationWorkingCopy configuration, final Iterable<ILaunchAttributeProviderContext> contexts) {
        try {
            Preconditions.checkState(this.fPropertiesTabPart.isCreated());
            this.fPropertiesTabPart.performDefault(configuration, contexts);
        } catch (final Throwable exception) {
            Logs.logError(exception, exception.getLocalizedMessage(), DeployUI.getDefault().getBundle());
        }
    }

    protected void doAdditionalPerformApply(final ILaunchConfigurationWorkingCopy configuration) {
        try {
            Preconditions.checkState(this.fPropertiesTabPart.isCreated());
            this.fPropertiesTabPart.performApply(configuration);
        } catch (final Throwable exception) {
            Logs.logError(exception, exception.getLocalizedMessage(), DeployUI.getDefault().getBundle());
        }
    }

}
