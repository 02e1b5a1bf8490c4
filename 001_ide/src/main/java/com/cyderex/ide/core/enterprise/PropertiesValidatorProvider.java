/*
 * Maps a project to the properties validator of its nature. get walks the enterprise-composing
 * natures in list order and returns the validator of the first one the project has. A null or
 * inaccessible project, or one with none of these natures, gets null. The table is filled and
 * checked once at class load, and one shared validator instance serves every project of a nature.
 */
package com.cyderex.ide.core.enterprise;

import com.google.common.base.Preconditions;
import com.google.common.collect.Maps;
import com.cyderex.commons.eclipse.core.resources.ProjectNatures;
import com.cyderex.ide.core.IPropertiesValidator;
import com.cyderex.ide.core.CydeRexNatures;

import java.util.Collections;
import java.util.Map;

import org.eclipse.core.resources.IProject;

final class PropertiesValidatorProvider {
  private PropertiesValidatorProvider() {}

  /**
   * A project with several listed natures gets the validator of whichever comes first in the list.
   */
  public static final IPropertiesValidator get(IProject project) {
    if (project == null || !project.isAccessible()) return null;
    for (String projectNatureId : CydeRexNatures.ENTERPRISE_COMPONING_PROJECT_NATURES) {
      if (ProjectNatures.hasNature(project, projectNatureId)) {
        return getByNatureId(projectNatureId);
      }
    }
    return null;
  }

  private static final IPropertiesValidator getByNatureId(String projectNatureId) {
    IPropertiesValidator propertiesValidator =
        PROPERTIES_VALIDATOR_BY_NATURE_ID.get(projectNatureId);
    // A nature with no table entry throws NullPointerException naming that nature.
    Preconditions.checkNotNull(
        propertiesValidator, "Missing property validator for project nature %s", projectNatureId);
    return propertiesValidator;
  }

  private static final Map<String, IPropertiesValidator> PROPERTIES_VALIDATOR_BY_NATURE_ID;

  static {
    Map<String, IPropertiesValidator> map = Maps.newHashMap();
    map.put("com.cyderex.ide.EnterpriseNature",
        new EnterpriseProject.PropertiesValidator());
    map.put("com.cyderex.ide.DataModelNature",
        new DomainModelProject.PropertiesValidator());
    map.put("com.cyderex.ide.WebModelNature",
        new WebModelProject.PropertiesValidator());
    map.put("com.cyderex.ide.ModuleNature",
        new ModuleProject.PropertiesValidator());
    map.put("com.cyderex.ide.wrprojectnature",
        new IncludedWebProject.PropertiesValidator());
    // Every listed nature must have an entry, or class initialisation fails the first time the
    // class is used.
    for (String natureId : CydeRexNatures.ENTERPRISE_COMPONING_PROJECT_NATURES) {
      IPropertiesValidator propertiesValidator = map.get(natureId);
      Preconditions.checkNotNull(propertiesValidator,
          new StringBuilder("Missinig ")
              .append(IPropertiesValidator.class.getSimpleName())
              .append(" for nature id ").append(natureId)
              .toString());
    }
    PROPERTIES_VALIDATOR_BY_NATURE_ID = Collections.unmodifiableMap(map);
  }
}
