/*
 * Standard action-flow filter: passes false to the abstract filter's constructor.
 */
package com.cyderex.ide.ui.properties;

/**
 * Standard Action Flow filter.
 * 
 */
public final class ActionFlowPropertySectionFilter
    extends
      AbstractActionFlowPropertySectionFilter
{

  /**
   * Constructor.
   */
  public ActionFlowPropertySectionFilter()
  {
    super( false );
  }
}
