/*
 * Decides whether this section applies to an element: it accepts the element only when it is
 * non-null, its root element maps to a workspace file, and that file's project has the web model
 * nature or the module nature.
 */
package com.cyderex.ide.ui.properties;

import com.cyderex.commons.eclipse.core.resources.ProjectNatures;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.MFPlugin;
import com.cyderex.commons.mf.ui.views.properties.tabbed.ISectionDescriptor;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;

public final class WebProjectWebModelAndModulePropertySectionFilter
  extends WebMLBulkPropertySectionFilter
{
  public boolean evaluateModel(IMFElement model, ISectionDescriptor descriptor)
  {
    if (model == null) {
      return false;
    }
    IFile modelFile = MFPlugin.getDefault().getFile(model.getRootElement());
    if (modelFile == null) {
      return false;
    }
    IProject prj = modelFile.getProject();
    // Either nature is enough; a project with neither nature is rejected.
    if ((!ProjectNatures.hasNature(prj, "com.cyderex.ide.WebModelNature")) && (!ProjectNatures.hasNature(prj, "com.cyderex.ide.ModuleNature"))) {
      return false;
    }
    return true;
  }
}
