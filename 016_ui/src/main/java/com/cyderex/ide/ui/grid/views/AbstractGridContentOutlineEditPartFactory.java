/*
 * Base for the factories that build the outline's edit parts. It keeps the owning outline page,
 * which must not be null, and returns that page's current panel as the model the outline tree is
 * built from.
 */
package com.cyderex.ide.ui.grid.views;

import com.google.common.base.Preconditions;
import com.cyderex.commons.mf.IMFElement;

import org.eclipse.gef.EditPartFactory;

public abstract class AbstractGridContentOutlineEditPartFactory implements EditPartFactory {

  protected final AbstractGridContentOutlinePage gridContentOutlinePage;

  public AbstractGridContentOutlineEditPartFactory(AbstractGridContentOutlinePage gridContentOutlinePage) {
    this.gridContentOutlinePage = Preconditions.checkNotNull(gridContentOutlinePage);
  }

  public IMFElement getOutlineInputModel() {
    return gridContentOutlinePage.getPage();
  }
}
