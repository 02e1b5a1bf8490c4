package com.cyderex.ide.ui.properties;

/**
 * 
 * Standard Action Flow property section
 * 
 */
public final class ActionFlowWebPropertySection
    extends
      AbstractActionFlowWebPropertySection
{

  /**
   * Constructor.
   */
  public ActionFlowWebPropertySection()
  {
    // Passes false to the base, as the other standard action flow classes here do.
    super( false );
  }
}
