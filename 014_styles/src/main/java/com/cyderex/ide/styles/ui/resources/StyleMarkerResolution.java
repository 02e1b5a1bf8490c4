/*
 * Base for the style quick fixes. It keeps the marker it was created for and one label used as
 * both label and description, with no image.
 */
package com.cyderex.ide.styles.ui.resources;

import org.eclipse.core.resources.IMarker;
import org.eclipse.swt.graphics.Image;
import org.eclipse.ui.views.markers.WorkbenchMarkerResolution;

/**
 * A marker resolution
 * 
 */
public abstract class StyleMarkerResolution extends WorkbenchMarkerResolution {

  /**
   * Subclasses compare against it to keep the original marker out of findOtherMarkers.
   */
  protected IMarker originalMarker;
  protected String  label;

  protected StyleMarkerResolution(IMarker marker, String label) {
    originalMarker = marker;
    this.label = label;
  }

  public String getDescription() {
    return label;
  }

  public String getLabel() {
    return label;
  }

  public Image getImage() {
    return null;
  }
}
