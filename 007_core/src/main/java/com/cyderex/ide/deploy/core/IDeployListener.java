/*
 * Deployment lifecycle callbacks, each given the DeployContext, plus levels from ERROR (0) to
 * DEBUG (4) that message receives.
 */
package com.cyderex.ide.deploy.core;

import org.eclipse.core.runtime.IProgressMonitor;

public interface IDeployListener {

  int ERROR = 0;
  int WARN = 1;
  int INFO = 2;
  int VERBOSE = 3;
  int DEBUG = 4;
    
  void deployStart(DeployContext context, IProgressMonitor monitor);
  
  void taskDone(DeployContext context, DeploymentTaskType task);

  void deployStopped(DeployContext context, String msg, Throwable exception);

  void deployDone(DeployContext context);

  void message(DeployContext context, String msg, int level);
  
}
