/*
 * Sets only a name and a launch type name, and does not override createJobs, so it keeps whatever
 * job list the parent class provides.
 */
package com.cyderex.ide.deploy.core.launching;

public final class BPMProcessesLaunchConfigurationDelegate extends AbstractDeployLaunchConfigurationDelegate {

  public static final String TYPE_ID = "com.cyderex.ide.deploy.core.BPMProcessesLaunchConfigurationType"; //$NON-NLS-1$

  @Override
  public String getName() {
    return "BPM Processes";
  }

  @Override
  public String getLaunchTypeName() {
    return "generation";
  }
}
