/*
 * Chooses the AbstractEPSubProject subclass for a project and logs each result when
 * enterprise-project debugging is on. Inaccessible projects are recognised by name prefix and
 * accessible ones by nature, checked in a fixed order. Null means the project is not a
 * sub-project.
 */
package com.cyderex.ide.core.enterprise;

import com.cyderex.commons.eclipse.core.resources.ProjectNatures;
import com.cyderex.ide.core.WRCoreDebug;

import org.eclipse.core.resources.IProject;

final class EPSubProjectFactory {

  private EPSubProjectFactory() {}

  static AbstractEPSubProject get(final IProject project) {
    final AbstractEPSubProject result = create(project);
    // The guard skips building the debug call when tracing is off.
    if (WRCoreDebug.ENTERPRISE_PROJECT.isEnabled()) {
      WRCoreDebug.ENTERPRISE_PROJECT.debug("[%s] Created sub project for %s = %s", EPSubProjectFactory.class, project, result);
    }
    return result;
  }

  private static AbstractEPSubProject create(final IProject project) {
    if (project == null) {
      return null;
    }
    // For an inaccessible project only the name is consulted: the "*_EP_" and "*_DMP_"
    // shared-instance prefixes pick the type, and any other name yields null.
    if (!project.isAccessible()) {
      final String projectName = project.getName();
      if (projectName.startsWith("*_EP_")) {
        return new EnterpriseProject(project);
      }
      if (projectName.startsWith(DomainModelProject.PREFIX_PROJECT_NAME_FOR_SHARED_PROJECT)) {
        return new DomainModelProject(project);
      }
      return null;
    }
    // The first matching nature wins, so a project that has both the enterprise and data-model
    // natures becomes an EnterpriseProject.
    if (ProjectNatures.hasNature(project, "com.cyderex.ide.EnterpriseNature")) {
      return new EnterpriseProject(project);
    }
    if (ProjectNatures.hasNature(project, "com.cyderex.ide.DataModelNature")) {
      return new DomainModelProject(project);
    }
    if (ProjectNatures.hasNature(project, "com.cyderex.ide.WebModelNature")) {
      return new WebModelProject(project);
    }
    if (ProjectNatures.hasNature(project, "com.cyderex.ide.ModuleNature")) {
      return new ModuleProject(project);
    }
    if (ProjectNatures.hasNature(project, "com.cyderex.ide.wrprojectnature")) {
      return new IncludedWebProject(project);
    }
    return null;
  }

}
