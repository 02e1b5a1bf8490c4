/*
 * Configures layout viewer graph nodes. Each node is drawn as a new FooGraphNodeFigure and gets a
 * WebML graphical node edit policy and a default layout edit policy. The presentation given to the
 * superclass is a LayoutViewerGraphNodePresentation.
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

public class LayoutViewerFooGraphNodeConfig extends AbstractMFGraphNodeConfig
{

   public LayoutViewerFooGraphNodeConfig()
   {
      super(new LayoutViewerGraphNodePresentation());
   }

   /**
    * The element and context are ignored, so every node gets the same kind of figure.
    */
   @Override
   public final IMFFigure createFigure(IMFElement modelElem, IMFFigureBuilderContext context)
   {
      return new FooGraphNodeFigure();
   }

   @Override
   public final EditPolicy createGraphicalNodeEditPolicy()
   {
      return new WebMLGraphicalNodeEditPolicy();
   }

   @Override
   public MFLayoutEditPolicy createLayoutEditPolicy()
   {
      return new DefaultLayoutEditPolicy();
   }

}
