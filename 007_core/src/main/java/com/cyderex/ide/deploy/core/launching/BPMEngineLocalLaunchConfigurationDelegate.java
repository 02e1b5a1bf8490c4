/*
 * Fills in the local delegate's hooks with a fixed name, a launch type name, and the same two-job
 * list as the cloud and OpenShift variants, built from one DeployContext.
 */
package com.cyderex.ide.deploy.core.launching;

import com.cyderex.ide.deploy.core.DeployContext;
import com.cyderex.ide.deploy.core.jobs.BpmEngineDeployerJob;
import com.cyderex.ide.deploy.core.jobs.ClearOutputFolderJob;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.jobs.Job;

public final class BPMEngineLocalLaunchConfigurationDelegate
    extends LocalLaunchConfigurationDelegate {

  public static final String TYPE_ID = "com.cyderex.ide.deploy.core.BPMEngineLocalLaunchConfigurationType"; //$NON-NLS-1$

  @Override
  public String getName() {
    return "BPM Engine - Web Application";
  }

  /**
   * Only this engine variant overrides the launch type name, and it returns the same string as the
   * BPM processes delegate.
   */
  @Override
  public String getLaunchTypeName() {
    return "generation";
  }

  @Override
  protected List<Job> createJobs(DeployContext deployContext)
      throws CoreException {
    List<Job> jobs = new ArrayList<>();
    jobs.add(new ClearOutputFolderJob(deployContext));
    jobs.add(new BpmEngineDeployerJob(deployContext));
    return jobs;
  }
}
