/*
 * Helpers that send the user to the variables preference page. When missing variables are
 * reported, the user is first asked for consent, and those names are stored with empty values.
 */
package com.cyderex.ide.ui.actions;

import com.cyderex.commons.eclipse.ui.Workbenches;
import com.cyderex.ide.core.WRVariablesUtils;

import java.util.Map;
import java.util.Set;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.preference.PreferenceDialog;
import org.eclipse.jface.window.Window;
import org.eclipse.ui.dialogs.PreferencesUtil;

public class VariablesPreferenceHelper {

  /**
   * Returns false without storing anything if the user declines. Otherwise each missing name is
   * put into the stored map with an empty value, and the page is opened. A null or empty set skips
   * storing but still opens the page.
   */
  public static boolean defineMissingVariables (Set<String> missingVars) {
    boolean define = MessageDialog.openQuestion(
        Workbenches.getActiveShell(), 
        "Variables", 
        "One or more variables are not resolved. Would you like to define them ?"
    );
    
    if (!define) {
      return false;
    }
    
    if (missingVars != null && !missingVars.isEmpty()) {
      Map<String, String> vars = WRVariablesUtils.getVariables();
      for (String varName : missingVars) {
        vars.put(varName, "");
      }
      WRVariablesUtils.storeVariables(vars);
    }
    
    return openVariablesPreferencePage();
  }

  /**
   * Returns true only when the page dialog is closed with OK.
   */
  public static final boolean openVariablesPreferencePage() {
    final PreferenceDialog dialog = PreferencesUtil.createPreferenceDialogOn(
        Workbenches.getActiveShell(), 
        "com.cyderex.ide.ui.preferences.VariablesPreferencePage", 
        null, null);
    
    if (dialog.open() == Window.OK) {
      return true;
    }
    else {
      return false;
    }          
  }

}
