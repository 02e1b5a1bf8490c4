/*
 * Deployment plan type exposing its ordered list of deployment tasks.
 */
package com.cyderex.ide.model;

import com.cyderex.commons.mf.IMFElement;

import java.util.List;

public interface IDeploymentPlan extends IMFElement, IWebMLElement {

  public List<IDeploymentTask> getDeploymentTaskList();
}
