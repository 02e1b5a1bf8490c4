/*
 * Single operation taking an archive file and a progress monitor, and reporting failure as
 * CoreException.
 */
package com.cyderex.ide.deploy.core;

import java.io.File;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;

public interface IDeployer {
    
  void deploy(File archive, IProgressMonitor monitor) throws CoreException;
  
}
