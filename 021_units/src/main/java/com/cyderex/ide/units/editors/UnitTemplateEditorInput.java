/*
 * Editor input for unit template files. It supplies a perceived path that presents files inside
 * imported unit projects under the project's external name. It also picks an icon from the
 * template file name, falling back to the parent's image.
 */
package com.cyderex.ide.units.editors;

import com.google.common.base.Preconditions;
import com.cyderex.commons.mf.ui.editors.script.TemplateEditorInput;
import com.cyderex.ide.components.core.ComponentsProjectType;
import com.cyderex.ide.units.ComponentsImages;
import com.cyderex.ide.units.UnitsPlugin;
import com.cyderex.ide.units.core.IUnitProject;

import java.io.File;

import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;
import org.eclipse.jface.resource.ImageDescriptor;

public final class UnitTemplateEditorInput extends TemplateEditorInput {

  /**
   * Shared by all instances; scans every project type and its unit projects, and the first
   * imported project whose absolute path prefixes the path wins.
   */
  private static final TemplateEditorInput.ITemplateEditorPerceivedPathProvider TEMPLATE_EDITOR_PERCEIVED_PATH_PROVIDER = new TemplateEditorInput.ITemplateEditorPerceivedPathProvider() {
    @Override
    public String getPerceivedPath(IPath path) {
      Preconditions.checkNotNull(path);

      for (ComponentsProjectType type : ComponentsProjectType.values()) {
        for (IUnitProject prj : UnitsPlugin.getUnitModel(type)
            .getUnitProjects(null)) {
          // Workspace projects are skipped, so their files keep their full path.
          if (prj.isWorkspaceProject()) continue;
          IPath importedPath = new Path(prj.getAbsolutePath());
          if (importedPath.isPrefixOf(path)) {
            // With project path /a/shop, external name "Shop" and path /a/shop/X/Logic.template,
            // this gives "Shop/X/Logic.template"; the device is cleared and a leading slash is
            // added before concatenation.
            return prj.getExternalName()
                +
                path.removeFirstSegments(importedPath.segmentCount())
                    .setDevice("").makeAbsolute().toString();
          }
        }
      }

      // With no matching imported project, the full path is returned unchanged.
      return path.toString();
    }
  };

  public UnitTemplateEditorInput(File file) {
    super(file, TEMPLATE_EDITOR_PERCEIVED_PATH_PROVIDER);
  }

  @Override
  public ImageDescriptor getImageDescriptor() {
    // Matching is exact and case-sensitive on the file name only, so "logic.template" falls
    // through to the default image.
    if (file.getName().equals("Input.template"))
      return ComponentsImages.INPUT_PARAMS.getDescriptor();

    if (file.getName().equals("Output.template"))
      return ComponentsImages.OUTPUT_PARAMS.getDescriptor();

    if (file.getName().equals("Logic.template"))
      return ComponentsImages.LOGIC.getDescriptor();

    return super.getImageDescriptor();
  }

}
