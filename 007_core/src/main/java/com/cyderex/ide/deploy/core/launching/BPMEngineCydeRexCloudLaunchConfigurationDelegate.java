/*
 * Fills in the parent delegate's hooks for a cloud deploy target: a fixed name and a list of two
 * jobs that share the DeployContext passed in.
 */
package com.cyderex.ide.deploy.core.launching;

import com.cyderex.ide.deploy.core.DeployContext;
import com.cyderex.ide.deploy.core.jobs.BpmEngineDeployerJob;
import com.cyderex.ide.deploy.core.jobs.ClearOutputFolderJob;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.jobs.Job;

public final class BPMEngineCydeRexCloudLaunchConfigurationDelegate
  extends CydeRexCloudLaunchConfigurationDelegate {

  public static final String TYPE_ID = "com.cyderex.ide.deploy.core.BPMEngineCydeRexCloudLaunchConfigurationType"; //$NON-NLS-1$

  @Override
  public String getName() {
    return "BPM Engine - CydeRex Cloud";
  }

  @Override
  protected List<Job> createJobs(DeployContext deployContext)
    throws CoreException {
    List<Job> jobs = new ArrayList<>();
    // List order puts the clear-output job ahead of the deployer, and any caller iterating the
    // list sees them in that order.
    jobs.add(new ClearOutputFolderJob(deployContext));
    jobs.add(new BpmEngineDeployerJob(deployContext));
    return jobs;
  }
}
