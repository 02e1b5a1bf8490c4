/*
 * Offers quick fixes for style markers: a marker with a layoutType attribute and no
 * layoutParameter gets one RemoveLayoutSetting fix, and any other marker gets none.
 */
package com.cyderex.ide.styles.ui.resources;

import com.cyderex.ide.styles.core.IElementLayout;

import org.eclipse.core.resources.IMarker;
import org.eclipse.ui.IMarkerResolution;
import org.eclipse.ui.IMarkerResolutionGenerator;

/**
 * resolutions for style markers
 * 
 */
public class StyleMarkerResolutionGenerator implements IMarkerResolutionGenerator {
  /**
   * Shared because a zero-length array cannot be changed.
   */
  private final static StyleMarkerResolution[] EMPTY_RESOLUTION_ARRAY = new StyleMarkerResolution[0];
  
  public IMarkerResolution[] getResolutions(IMarker marker) {
    String layoutTypeString = marker.getAttribute("layoutType", null);
    String layoutParameter = marker.getAttribute("layoutParameter", null);
    if(layoutTypeString!=null && layoutParameter==null) {
      // The attribute must name a constant of IElementLayout.Type. An absent componentType makes
      // the fix target the attribute on the configuration element itself.
      IElementLayout.Type layoutType = IElementLayout.Type.valueOf(layoutTypeString);
      String unitType = marker.getAttribute("componentType", null);
      String layoutName = marker.getAttribute("value", null);
      return new IMarkerResolution[] { 
          new LayoutConfigurationResolution.RemoveLayoutSetting(marker, unitType, layoutType, layoutName),
      };
    }
    return EMPTY_RESOLUTION_ARRAY;
  }
}
