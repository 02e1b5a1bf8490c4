/*
 * Event maker for the WEB_OLD project type whose methods create no services or templates.
 * getFilesToOpen and getOutputContent both return null, so callers get null instead of an empty
 * collection or template text.
 */
package com.cyderex.ide.units.ui.wizards;

import com.cyderex.ide.components.core.ComponentsProjectType;

import java.io.IOException;
import java.util.Collection;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;

final class WebEventMakerOld extends AbstractEventMaker {

  public WebEventMakerOld() {
    super(ComponentsProjectType.WEB_OLD);
  }

  @Override
  public void createServices(IProject componentsProject, EventWizardContext wizardContext)
      throws CoreException, IOException {
  }

  @Override
  public void createOtherTemplates(IFolder componentFolder, EventWizardContext wizardContext)
      throws CoreException {
  }

  @Override
  public Collection<IFile> getFilesToOpen(EventWizardContext wizardContext) {
    // Returns null instead of an empty collection.
    return null;
  }

  @Override
  protected String getOutputContent() {
    return null;
  }

}
