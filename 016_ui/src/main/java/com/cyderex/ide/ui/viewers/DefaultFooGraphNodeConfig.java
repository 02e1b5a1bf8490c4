/*
 * Configures a diagram graph node with the default presentation, a FooGraphNodeFigure, a
 * WebMLGraphicalNodeEditPolicy for the graphical node role and a DefaultLayoutEditPolicy.
 */
package com.cyderex.ide.ui.viewers;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.ui.editors.AbstractMFGraphNodeConfig;
import com.cyderex.commons.mf.ui.editors.IMFFigureBuilderContext;
import com.cyderex.commons.mf.ui.editpolicies.DefaultLayoutEditPolicy;
import com.cyderex.commons.mf.ui.editpolicies.MFLayoutEditPolicy;
import com.cyderex.commons.mf.ui.figures.IMFFigure;
import com.cyderex.ide.ui.editpolicies.WebMLGraphicalNodeEditPolicy;
import com.cyderex.ide.ui.figures.FooGraphNodeFigure;

import org.eclipse.gef.EditPolicy;

public class DefaultFooGraphNodeConfig extends AbstractMFGraphNodeConfig {

  public DefaultFooGraphNodeConfig() {
    super(new DefaultWebMLGraphNodePresentation());
  }

  /**
   * Returns a new figure on every call, whatever the element and context.
   */
  @Override
  public final IMFFigure createFigure(IMFElement modelElem, IMFFigureBuilderContext context) {
    return new FooGraphNodeFigure();
  }

  @Override
  public final EditPolicy createGraphicalNodeEditPolicy() {
    return new WebMLGraphicalNodeEditPolicy();
  }

  /**
   * Unlike the two methods above, this one is not final, so subclasses can supply another layout
   * policy.
   */
  @Override
  public MFLayoutEditPolicy createLayoutEditPolicy() {
    return new DefaultLayoutEditPolicy();
  }

}
