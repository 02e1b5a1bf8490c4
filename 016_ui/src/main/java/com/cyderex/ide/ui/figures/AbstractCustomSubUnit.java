/*
 * Base draw2d figure for custom sub-units. It keeps the sub-plugin type given at construction for
 * subclasses to use.
 */
package com.cyderex.ide.ui.figures;

import com.cyderex.commons.mf.ui.figures.IMFFigure;
import com.cyderex.ide.units.core.ISubPluginType;

import org.eclipse.draw2d.Figure;

public abstract class AbstractCustomSubUnit extends Figure implements IMFFigure {

  protected ISubPluginType fType;

  public AbstractCustomSubUnit(ISubPluginType type) {
    this.fType = type;
  }
  
}
