/*
 * Provides the model tab of a local web deploy launch configuration, handing its property editing
 * to a PropertiesTabPart bound to the MODEL_PROPERTIES attribute. Attributes that the
 * enterprise-model or BPM-processes tabs reserve are reported as unsupported. The initialize,
 * default and apply hooks each need the part's control to exist, so createPropertiesControl has to
 * run before them. Any failure in those hooks is logged rather than thrown.
 */
package com.cyderex.ide.deploy.ui.launching.tabs;

import com.google.common.base.Preconditions;
import com.cyderex.commons.eclipse.core.debug.ILaunchAttributeProviderContext;
import com.cyderex.commons.eclipse.core.runtime.Logs;
import com.cyderex.ide.deploy.core.WebProjectPropertiesProvider;
import com.cyderex.ide.deploy.core.launching.DeployLaunchAttribute;
import com.cyderex.ide.deploy.ui.DeployUI;

import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.debug.core.ILaunchConfigurationWorkingCopy;
import org.eclipse.swt.custom.CTabItem;
import org.eclipse.swt.widgets.Composite;

final class LocalModelTab extends AbstractWebModelTab {

  private final PropertiesTabPart fPropertiesTabPart = new PropertiesTabPart(this,
      DeployLaunchAttribute.MODEL_PROPERTIES);

  LocalModelTab(final WebProjectPropertiesProvider webProjectPropertiesProvider) {
    super(webProjectPropertiesProvider);
  }

  @Override
  protected String getBaseWebProjectNodeTag() {
    return "WebProject";
  }

  @Override
  protected void createPropertiesControl(final Composite area, final DeployLaunchAttribute cat,
      final CTabItem item) {
    // Only the area is used: the part builds its control there and receives this tab as its owner.
    this.fPropertiesTabPart.createControl(area, this);
  }

  @Override
  boolean doIsSupported(final DeployLaunchAttribute attr) {
    // An attribute is supported unless the enterprise-model tab or the BPM-processes tab reserves
    // it.
    if (LocalEnterpriseModelTab.isReservedOnlyForEnterpriseProject(attr)) {
      return false;
    }
    if (BPMProcessesModelTab.isReservedOnlyForBPMProcesses(attr)) {
      return false;
    }
    return true;
  }

  @Override
  protected void doAdditionalInitializeFrom(final ILaunchConfiguration configuration) {
    try {
      // If the control has not been created, checkState throws IllegalStateException and the catch
      // below logs it, so the configuration is left unread instead of the dialog failing.
      Preconditions.checkState(this.fPropertiesTabPart.isCreated());
      this.fPropertiesTabPart.select(configuration);
    } catch (Throwable exception) {
      // Catching Throwable means Errors are logged here too, against the DeployUI bundle.
      Logs.logError(exception, exception.getLocalizedMessage(), DeployUI.getDefault().getBundle());
    }
  }

  @Override
  protected void doAdditionalPerformDefault(final ILaunchConfigurationWorkingCopy configuration,
      final Iterable<ILaunchAttributeProviderContext> contexts) {
    try {
      Preconditions.checkState(this.fPropertiesTabPart.isCreated());
      this.fPropertiesTabPart.performDefault(configuration, contexts);
    } catch (Throwable exception) {
      Logs.logError(exception, exception.getLocalizedMessage(), DeployUI.getDefault().getBundle());
    }
  }

  @Override
  protected void doAdditionalPerformApply(final ILaunchConfigurationWorkingCopy configuration) {
    try {
      Preconditions.checkState(this.fPropertiesTabPart.isCreated());
      this.fPropertiesTabPart.performApply(configuration);
    } catch (Throwable exception) {
      Logs.logError(exception, exception.getLocalizedMessage(), DeployUI.getDefault().getBundle());
    }
  }

}
