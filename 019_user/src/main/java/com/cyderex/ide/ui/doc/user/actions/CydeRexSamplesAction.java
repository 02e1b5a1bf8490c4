/*
 * Configures the inherited samples action with a fixed id and label, and counts a samples use
 * whenever the superclass reports that it is starting.
 */
package com.cyderex.ide.ui.doc.user.actions;

import com.cyderex.commons.mf.ui.actions.MFSamplesAction;
import com.cyderex.commons.startup.UsageStatisticsManager;

public class CydeRexSamplesAction extends MFSamplesAction {
  public CydeRexSamplesAction() {
    super( "com.cyderex.ide.ui.samples", "New CydeRex Example" );
  }

  @Override
  protected void notifyStarting() {
    UsageStatisticsManager.UsageStatisticsType.WEBML_SAMPLES.increment();
  }
}
