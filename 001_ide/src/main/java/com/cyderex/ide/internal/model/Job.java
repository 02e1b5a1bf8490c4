/*
 * Model wrapper for a job element, a floating-events container that lists its actions, its
 * triggers and the operations held in its Operations child. The strategy instances are static and
 * shared by every job, including subclasses such as JobProject, which inherit the final getters.
 */
package com.cyderex.ide.internal.model;

import com.google.common.collect.Lists;
import com.cyderex.commons.mf.operations.IMFPostUpdateStrategy;
import com.cyderex.commons.mf.operations.IMFUpdateStrategy;
import com.cyderex.ide.core.operations.JobPostUpdateStrategy;
import com.cyderex.ide.core.operations.JobUpdateStrategy;
import com.cyderex.ide.model.IAction;
import com.cyderex.ide.model.IJob;
import com.cyderex.ide.model.IOperation;
import com.cyderex.ide.model.IOperations;
import com.cyderex.ide.model.IPluginComponentBag;
import com.cyderex.ide.model.ITrigger;

import java.util.List;

import org.dom4j.Element;
import org.dom4j.QName;

public class Job extends FloatingEventsContainer implements IJob {

  public static final QName QNAME = getQName("Job");

  private static final Class<IJob> PUBLIC_TYPE = IJob.class;

  private static final IMFUpdateStrategy<?> UPDATE_STRATEGY = new JobUpdateStrategy();

  private static final IMFPostUpdateStrategy<?> POST_UPDATE_STRATEGY = new JobPostUpdateStrategy();

  public Job(Element elem, String modelId) {
    super(elem, modelId);
  }

  public final IMFUpdateStrategy<?> getUpdateStrategy() {
    return Job.UPDATE_STRATEGY;
  }

  public final IMFPostUpdateStrategy<?> getPostUpdateStrategy() {
    return Job.POST_UPDATE_STRATEGY;
  }

  public final Class<IJob> getPublicType() {
    return Job.PUBLIC_TYPE;
  }

  public final List<IAction> getActionList() {
    return selectElements("Action", null);
  }

  /**
   * Returns the first Operations child cast to IOperations; a null lookup result stays null
   * through the cast.
   */
  public final IOperations getPluginComponentBag() {
    return (IOperations) selectSingleElement("Operations", null);
  }

  /**
   * When there is no Operations child, a new empty mutable list is returned, so callers never get
   * null. Otherwise every child element of the bag is selected with the wildcard step.
   */
  public final List<IOperation> getPluginComponentList() {
    IPluginComponentBag<?> bag = getPluginComponentBag();
    if (bag == null) {
      return Lists.newArrayList();
    }
    return bag.selectElements("*");
  }

  public final List<ITrigger> getTriggerList() {
    return selectElements("Trigger", null);
  }

}
