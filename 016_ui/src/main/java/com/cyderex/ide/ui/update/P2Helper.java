/*
 * Configures p2 update sites at startup. initDefaultRepositories turns off automatic updating
 * once, recording that in a preference flag. It then reads the product's updateUrl, replacing
 * {EDITION} with the edition id stripped of spaces. Inside a repository-operation bracket it
 * removes obsolete sites, adds predefined sites not yet known, and then adds the product site for
 * updatable products or removes it for non-updatable ones. Each added site is registered with both
 * the metadata and artifact managers, enabled and given a nickname. Any exception is logged as an
 * update site configuration failure.
 */
package com.cyderex.ide.ui.update;

import com.cyderex.commons.eclipse.core.runtime.Logs;
import com.cyderex.commons.startup.WRUIStartupPlugin;
import com.cyderex.ide.ui.WRUIPlugin;

import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.eclipse.core.runtime.Platform;
import org.eclipse.equinox.internal.p2.ui.ProvUI;
import org.eclipse.equinox.internal.p2.ui.ProvUIActivator;
import org.eclipse.equinox.p2.repository.IRepository;
import org.eclipse.equinox.p2.repository.IRepositoryManager;
import org.eclipse.equinox.p2.repository.artifact.IArtifactRepositoryManager;
import org.eclipse.equinox.p2.repository.metadata.IMetadataRepositoryManager;
import org.eclipse.equinox.p2.ui.ProvisioningUI;

public class P2Helper {

  /**
   * Each entry is removed from the metadata manager when it appears among the enabled or disabled
   * sites.
   */
  private static final Set<String> OBSOLETE_LOCATIONS = new HashSet<String>();
  /**
   * Maps a nickname to a site URL. A site is added only when it is in neither the enabled nor the
   * disabled list, so a site the user has disabled stays disabled.
   */
  private static final Map<String, String> PREDEFINED_LOCATIONS = new HashMap<String, String>();
  /**
   * Preference key built from the class name, e.g.
   * "com.cyderex.ide.ui.update.P2Helper.disabledAutoUpdate".
   */
  private static final String DISABLED_AUTO_UPDATE_PREF = P2Helper.class
      .getName()
      + ".disabledAutoUpdate";
  static {
    PREDEFINED_LOCATIONS.put("Luna",
        "http://download.eclipse.org/releases/luna");
  }

  public static void initDefaultRepositories() {
    try {
      // The flag makes disableAutoUpdate run only once per preference store; later starts skip it.
      if (!WRUIPlugin.getDefault().getPreferenceStore()
          .getBoolean(DISABLED_AUTO_UPDATE_PREF)) {
        WRUIStartupPlugin.getDefault().disableAutoUpdate();
        WRUIPlugin.getDefault().getPreferenceStore()
            .setValue(DISABLED_AUTO_UPDATE_PREF, true);
      }
      String edition =
          StringUtils.replace(WRUIStartupPlugin.EDITION_ID.id, " ", "");
      String productName = "CydeRex";
      String locationUrl = StringUtils
          .replace(Platform.getProduct().getProperty("updateUrl"),
              "{EDITION}", edition);
      // StringUtils.replace returns null for a null property, so a product without updateUrl stops
      // here.
      if (StringUtils.isBlank(locationUrl)) {
        return;
      }
      boolean isUpdatable = WRUIStartupPlugin.isUpdatable();
      ProvisioningUI ui = null;
      try {
        ui = ProvUIActivator.getDefault().getProvisioningUI();
        // Paired with signalRepositoryOperationComplete in finally, so the UI gets a single
        // notification for the whole batch. The finally runs even when a step throws, and errors
        // from the completion call are ignored.
        ui.signalRepositoryOperationStart();
        URI location = new URL(locationUrl).toURI();
        IMetadataRepositoryManager metaManager =
            ProvUI.getMetadataRepositoryManager(ui.getSession());
        IArtifactRepositoryManager artifactManager =
            ProvUI.getArtifactRepositoryManager(ui.getSession());
        int visibilityFlags =
            ui.getRepositoryTracker().getMetadataRepositoryFlags();
        // Both arrays are captured once, before any change, so later checks see the state before
        // removals and additions. The second query adds REPOSITORIES_DISABLED to the flags to list
        // the disabled sites.
        URI[] currentlyEnabled =
            metaManager.getKnownRepositories(visibilityFlags);
        URI[] currentlyDisabled =
            metaManager.getKnownRepositories(
                IRepositoryManager.REPOSITORIES_DISABLED | visibilityFlags);
        removeObsoleLocations(metaManager, currentlyEnabled,
            currentlyDisabled);
        addPredefinedLocations(metaManager, artifactManager,
            currentlyEnabled, currentlyDisabled, ui);
        // A site that is already known is kept for updatable products and removed for others. An
        // unknown site is added only when the product is updatable.
        if (containsURI(currentlyEnabled, location)
            || containsURI(currentlyDisabled, location)) {
          // non-updatable products must not keep the update site
          if (!isUpdatable) {
            metaManager.removeRepository(location);
          }
        } else {
          if (!isUpdatable) {
            return;
          }
          metaManager.addRepository(location);
          artifactManager.addRepository(location);
          ProvUI.getArtifactRepositoryManager(ui.getSession())
              .setEnabled(location, true);
          ProvUI.getMetadataRepositoryManager(ui.getSession())
              .setEnabled(location, true);
          metaManager.setRepositoryProperty(location,
              IRepository.PROP_NICKNAME, productName);
          artifactManager.setRepositoryProperty(location,
              IRepository.PROP_NICKNAME, productName);
        }
      } finally {
        if (ui != null) {
          try {
            ui.signalRepositoryOperationComplete(null, true);
          } catch (final Exception e) {
          }
        }
      }
    } catch (Exception e) {
      Logs.logError(e, "Unable to verify update sites configuration",
          WRUIPlugin.getDefault().getBundle());
    }
  }

  private static void addPredefinedLocations(
      IMetadataRepositoryManager metaManager,
      IArtifactRepositoryManager artifactManager,
      URI[] currentlyEnabled, URI[] currentlyDisabled,
      ProvisioningUI ui) throws URISyntaxException {
    for (Entry<String, String> entry : PREDEFINED_LOCATIONS.entrySet()) {
      URI location = new URI(entry.getValue());
      if (!containsURI(currentlyEnabled, location)
          && !containsURI(currentlyDisabled, location)) {
        metaManager.addRepository(location);
        artifactManager.addRepository(location);
        ProvUI.getArtifactRepositoryManager(ui.getSession())
            .setEnabled(location, true);
        ProvUI.getMetadataRepositoryManager(ui.getSession())
            .setEnabled(location, true);
        metaManager.setRepositoryProperty(location,
            IRepository.PROP_NICKNAME, entry.getKey());
        artifactManager.setRepositoryProperty(location,
            IRepository.PROP_NICKNAME, entry.getKey());
      }
    }
  }

  /**
   * A location that fails to parse or remove is skipped and the loop moves on.
   */
  private static void removeObsoleLocations(
      IMetadataRepositoryManager metaManager, URI[] currentlyEnabled,
      URI[] currentlyDisabled) {
    for (String locationUrl : OBSOLETE_LOCATIONS) {
      try {
        URI location = new URL(locationUrl).toURI();
        if (containsURI(currentlyEnabled, location)
            || containsURI(currentlyDisabled, location)) {
          metaManager.removeRepository(location);
        }
      } catch (Throwable e) {
      }
    }
  }

  /**
   * A linear scan using URI.equals, so URIs that differ only in form, such as a trailing slash,
   * count as different.
   */
  private static boolean containsURI(URI[] locations, URI uri) {
    for (int i = 0; i < locations.length; i++) {
      if (locations[i].equals(uri)) {
        return true;
      }
    }
    return false;
  }
}
