/*
 * Common parent for transform-into actions; it only passes the part and page configuration to
 * GrSysSelectionAction.
 */
package com.cyderex.ide.ui.grid.grsys.actions;

import com.cyderex.ide.ui.grid.grsys.views.GrSysViewPageConfiguration;

import org.eclipse.ui.IWorkbenchPart;

abstract class AbstractTransformIntoAction
  extends GrSysSelectionAction
{
  public AbstractTransformIntoAction(IWorkbenchPart part, GrSysViewPageConfiguration conf)
  {
    super(part, conf);
  }
}
