/*
 * Launch-attribute provider context that also gives access to a project and a nature id.
 */
package com.cyderex.ide.deploy.core;

import com.cyderex.commons.eclipse.core.debug.ILaunchAttributeProviderContext;

import org.eclipse.core.resources.IProject;

public interface IEnterpriseProjectContext extends ILaunchAttributeProviderContext {

  IProject getProject();
  
  String getNatureId();
  
}
