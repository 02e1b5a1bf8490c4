package com.cyderex.ide.ui.grid.grsys.commands;

import com.google.common.base.Preconditions;
import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.ide.ui.grid.grsys.views.GrSysViewPageConfiguration;

/**
 * Abstract base for commands on a grid-system view page. It passes the root element to
 * AbstractCommand and keeps a non-null page configuration for subclasses.
 */
public abstract class GrSysSurroudingCommand extends AbstractCommand
{

   final protected GrSysViewPageConfiguration conf;

   public GrSysSurroudingCommand(GrSysViewPageConfiguration conf, IMFRootElement rootElement)
   {
      super(rootElement, false);
      this.conf = conf;
      Preconditions.checkNotNull(conf);
   }

}
