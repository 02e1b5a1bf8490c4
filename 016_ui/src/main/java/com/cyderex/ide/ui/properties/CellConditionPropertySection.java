/*
 * Makes the cell condition section editable only when the inherited editability check passes and
 * belongToViewerModel also returns true.
 */
package com.cyderex.ide.ui.properties;

import com.cyderex.commons.mf.IMFElement;

import org.eclipse.core.resources.IProject;

public class CellConditionPropertySection 
    extends AbstractConditionPropertySection{

  @Override
  protected boolean doEvaluateEditablePropertySection(IMFElement model, IProject project) {
    if (!super.doEvaluateEditablePropertySection(model, project))
      return false;
    
    return belongToViewerModel();
  }


}
