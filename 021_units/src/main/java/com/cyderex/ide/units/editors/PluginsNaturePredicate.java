/*
 * Decides whether a file path belongs to a project of a given nature. A path inside the workspace
 * is judged by its project's nature. A path outside the workspace qualifies when an ancestor
 * directory carries the definitions directory name and its parent's name is a unit project known
 * to the model for that nature.
 */
package com.cyderex.ide.units.editors;

import com.google.common.base.Preconditions;
import com.cyderex.commons.eclipse.core.resources.ProjectNatures;
import com.cyderex.commons.eclipse.core.resources.Workspaces;
import com.cyderex.commons.mf.ui.editors.script.IPathPredicate;
import com.cyderex.ide.components.core.ComponentsProjectType;
import com.cyderex.ide.units.UnitsPlugin;
import com.cyderex.ide.units.core.IPluginModel;
import com.cyderex.ide.units.core.IUnitProject;

import java.io.File;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.IPath;

class PluginsNaturePredicate implements IPathPredicate {
  private final String natureId;
  private final String definitionsDirName;

  /**
   * Both arguments are required; a null fails immediately with NullPointerException.
   */
  PluginsNaturePredicate(String natureId, String definitionsDirName) {
    this.natureId = Preconditions.checkNotNull(natureId);
    this.definitionsDirName = Preconditions.checkNotNull(definitionsDirName);
  }

  @Override
  public boolean apply(IPath path) {
    // A null result means the path maps to no workspace file, which sends control to the
    // filesystem search.
    IFile file = Workspaces.getRoot().getFileForLocation(path);
    if (file != null) {
      IProject project = file.getProject();
      // For workspace files the nature alone decides; no definitions directory is searched.
      return ProjectNatures.hasNature(project, natureId);
    } else {
      IUnitProject compsProject = null;

      // search for definitions dir
      File componentsIoFile = null;
      // The search walks from the path itself up to the filesystem root and stops at the nearest
      // existing directory with the definitions name.
      for (File ioFile = path.toFile(); ioFile != null; ioFile = ioFile
          .getParentFile()) {
        if (ioFile.isDirectory() && definitionsDirName.equals(ioFile.getName())) {
          componentsIoFile = ioFile;
          break;
        }
      }
      if (componentsIoFile != null) {
        // The project name is the directory above the definitions directory, for example "shop" in
        // /x/shop/Components/Button/Logic.template.
        String compProjectInternalName = componentsIoFile.getParentFile()
            .getName();
        // The nature id selects the project type, and that type selects the model to search.
        IPluginModel compModel = UnitsPlugin
            .getUnitModel(ComponentsProjectType
                .getByComponentsProjectNature(natureId));
        // A null result, meaning no project of that name, leads to false.
        compsProject = compModel.getUnitProject(compProjectInternalName, null);
      }
      if (compsProject != null) {
        return true;
      }
    }
    return false;
  }
}
