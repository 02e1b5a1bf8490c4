/*
 * Maps each project nature id to one DefaultDocumentUpdater that is built once and shared. Each
 * updater is given its own list of nature ids, from none for wrprojectnature to five for
 * WebModelNature. get checks the natures of CydeRexNatures.ENTERPRISE_COMPONING_PROJECT_NATURES in
 * their order and returns the updater of the first one the project has.
 */
package com.cyderex.ide.core.enterprise;

import com.google.common.base.Preconditions;
import com.google.common.collect.Maps;
import com.cyderex.commons.eclipse.core.resources.ProjectNatures;
import com.cyderex.ide.core.CydeRexNatures;

import java.util.Collections;
import java.util.Map;

import javax.annotation.Nonnull;

import org.eclipse.core.resources.IProject;

final class DocumentUpdaterFactory {

  public static final DocumentUpdaterFactory INSTANCE = new DocumentUpdaterFactory();

  private static final Map<String, IDocumentUpdater> UPDATERS;

  static {
    final Map<String, IDocumentUpdater> map = Maps.newHashMap();
    map.put("com.cyderex.ide.EnterpriseNature", new DefaultDocumentUpdater(
            "com.cyderex.ide.DataModelNature"));
    map.put("com.cyderex.ide.DataModelNature", new DefaultDocumentUpdater(
            "com.cyderex.ide.EnterpriseNature"));
    map.put("com.cyderex.ide.WebModelNature",
            new DefaultDocumentUpdater("com.cyderex.ide.EnterpriseNature", "com.cyderex.ide.DataModelNature", "com.cyderex.ide.WebModelNature",
                    "com.cyderex.ide.ModuleNature", "com.cyderex.ide.wrprojectnature"));
    map.put("com.cyderex.ide.ModuleNature",
            new DefaultDocumentUpdater("com.cyderex.ide.EnterpriseNature", "com.cyderex.ide.DataModelNature", "com.cyderex.ide.ModuleNature",
                    "com.cyderex.ide.wrprojectnature"));
    map.put("com.cyderex.ide.wrprojectnature", new DefaultDocumentUpdater());
    // Wrapped as read-only, so the shared mapping cannot change after class initialization.
    UPDATERS = Collections.unmodifiableMap(map);
  }

  private DocumentUpdaterFactory() {
  }

  @Nonnull
  IDocumentUpdater getByNature(final String natureId) {
    final IDocumentUpdater documentUpdater = UPDATERS.get(natureId);
    // An id missing from the map throws NullPointerException with the id in the message instead of
    // returning null.
    Preconditions.checkNotNull(documentUpdater, "Unxpected nature %s", natureId);
    return documentUpdater;
  }

  @Nonnull
  IDocumentUpdater get(final IProject project) {
    // The order of the natures list decides the updater for a project with several natures; null
    // comes back if the project has none of them.
    for (final String natureId : CydeRexNatures.ENTERPRISE_COMPONING_PROJECT_NATURES) {
      if (ProjectNatures.hasNature(project, natureId)) {
        return getByNature(natureId);
      }
    }
    return null;
  }

}
