/*
 * Holds the page configuration and the source and target grid types shared by
 * surrounding-container data for a given command type.
 */
package com.cyderex.ide.ui.grid.grsys.actions;

import com.google.common.base.Preconditions;
import com.cyderex.ide.core.grid.grsys.converter.GridType;
import com.cyderex.ide.ui.grid.grsys.commands.GrSysSurroudingCommand;
import com.cyderex.ide.ui.grid.grsys.views.GrSysViewPageConfiguration;

abstract class AbstractSurroundingContainerData<C extends GrSysSurroudingCommand>
  implements ISurroundingContainerData<C>
{
  protected final GrSysViewPageConfiguration conf;
  protected final GridType sourceGridType;
  protected final GridType targetGridType;
  
  public AbstractSurroundingContainerData(GrSysViewPageConfiguration conf, GridType sourceGridType, GridType targetGridType)
  {
    this.conf = conf;
    // Each argument is checked right after assignment, so a null one makes construction fail with
    // NullPointerException.
    Preconditions.checkNotNull(conf);
    this.sourceGridType = sourceGridType;
    Preconditions.checkNotNull(sourceGridType);
    this.targetGridType = targetGridType;
    Preconditions.checkNotNull(targetGridType);
  }
}
