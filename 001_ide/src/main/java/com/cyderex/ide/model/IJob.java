/*
 * Describes a job that combines event, operation and action container roles with position and
 * realm roles, and adds only a trigger list.
 */
package com.cyderex.ide.model;

import com.cyderex.commons.mf.IMFElement;

import java.util.List;

public interface IJob
  extends IMFElement, IFloatingEventsContainer, IRunningProfilesReference, IOperationContainer, IActionContainer, IOMLRealmDefiner, IWebMLXYElement, ITransparencyElement {
  String QUALIFIED_NAME = "Job";
  List<ITrigger> getTriggerList();
}
