/*
 * Resolution that, when run, only shows a warning dialog naming the marker's LOCATIONS attribute,
 * and reports no other markers it could fix.
 */
package com.cyderex.ide.styles.ui.resources;

import com.cyderex.commons.eclipse.ui.Workbenches;

import org.eclipse.core.resources.IMarker;
import org.eclipse.jface.dialogs.MessageDialog;

public class LayoutResourceResolution extends StyleMarkerResolution {
  
  protected LayoutResourceResolution(IMarker marker, String label) {
    super(marker, label);
  }
  
  public void run(IMarker marker) {
    String res = "";
    if("".equals(res)){
        // The LOCATIONS attribute defaults to an empty string when absent.
        MessageDialog.openWarning(Workbenches.getActiveShell(), "Quick Fix", "Quick Fix for: "+marker.getAttribute("LOCATIONS", ""));
        return;
    }
  }
  
  @Override
  public IMarker[] findOtherMarkers(IMarker[] markers) {
    return new IMarker[]{};
  }  
}
