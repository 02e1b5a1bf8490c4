/*
 * Navigation-style sheet whose only change to the inherited behaviour is to build its property
 * section as a WebMLPropertySection.
 */
package com.cyderex.ide.core.modeldoc.sheets;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.modeldoc.IModelDocContext;
import com.cyderex.commons.mf.modeldoc.sections.PropertySection;
import com.cyderex.ide.core.modeldoc.sections.WebMLPropertySection;

public class ContainerDocSheet
  extends AbstractNavigationDocSheet
{
  public ContainerDocSheet(IMFElement model, String id, IModelDocContext modelDocContext)
  {
    super(model, id, modelDocContext);
  }
  
  protected PropertySection createPropertySection(IMFElement model)
  {
    return new WebMLPropertySection(model, this, this.modelDocContext);
  }
}
