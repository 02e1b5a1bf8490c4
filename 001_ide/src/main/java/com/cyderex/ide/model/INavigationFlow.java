/*
 * Describes a navigation flow that runs from a source element to a target element and carries a
 * list of component computations.
 */
package com.cyderex.ide.model;

import com.cyderex.commons.mf.IMFElement;

import java.util.List;

/**
 * abstract elements representing a navigation between viewable elements
 */
public interface INavigationFlow
  extends IMFElement, IInteractionFlow {
  String QUALIFIED_NAME = "NavigationFlow";

  ISourceNavigationFlowElement getSourceElement();
  
  ITargetNavigationFlowElement getTargetElement();
  
  List<IComponentComputation> getComponentComputationList();
}
