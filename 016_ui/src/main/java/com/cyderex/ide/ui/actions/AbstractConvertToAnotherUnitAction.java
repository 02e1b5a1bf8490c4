/*
 * Base for actions that convert to another unit type. The no-argument run always delegates to
 * run(IPluginPropertyHolder) with null, so subclasses must handle a null holder.
 */
package com.cyderex.ide.ui.actions;

import com.cyderex.commons.mf.ui.actions.LazySelectionAction;
import com.cyderex.ide.units.core.IPluginPropertyHolder;

import org.eclipse.ui.IWorkbenchPart;

public abstract class AbstractConvertToAnotherUnitAction 
  extends LazySelectionAction {
  
  public AbstractConvertToAnotherUnitAction(IWorkbenchPart part) {
    super(part);
  }
  
  @Override
  public final void run() {
    run(null);
  }
  
  public abstract void run(IPluginPropertyHolder<?,?,?> modelContainer);
}
