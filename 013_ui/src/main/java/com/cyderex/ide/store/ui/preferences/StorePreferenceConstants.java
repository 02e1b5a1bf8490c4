/*
 * Declares the preference keys for the store UI and registers their defaults: sample projects are
 * installed along with items, and 12 items are shown per page.
 */
package com.cyderex.ide.store.ui.preferences;

import org.eclipse.jface.preference.IPreferenceStore;

public final class StorePreferenceConstants {

  public static final String INSTALL_SAMPLE_PROJECTS_ALONG_WITH_ITEMS = "INSTALL_SAMPLE_PROJECTS_ALONG_WITH_ITEMS";
  public static final String ITEMS_PER_PAGE = "ITEMS_PER_PAGE";
       
  
  private StorePreferenceConstants() {
  }

  /**
   * Sets only the default layer, so any value the user has already saved still wins and is kept.
   * Call this before reading either key, or getBoolean and getInt fall back to the store's
   * built-in false and 0.
   */
  public static final void initializeDefaultValues(IPreferenceStore store) {
    store.setDefault(INSTALL_SAMPLE_PROJECTS_ALONG_WITH_ITEMS, true);
    store.setDefault(ITEMS_PER_PAGE, 12);
  }

}
