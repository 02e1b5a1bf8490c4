/*
 * Deployment configuration type listing its database configurations and its SMTP server
 * configurations, each as its own typed list.
 */
package com.cyderex.ide.model;

import com.cyderex.commons.mf.IMFElement;

import java.util.List;

public interface IDeploymentConfiguration extends IMFElement, IWebMLElement {

  public List<IDatabaseConfiguration> getDatabaseConfigurationList();

  public List<ISMTPServerConfiguration> getSMTPServerConfigurationList();
}
