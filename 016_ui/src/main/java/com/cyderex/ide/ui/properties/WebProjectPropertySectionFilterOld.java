/*
 * Project nature filter for property sections, configured with the wrprojectnature, WebModelNature
 * and ModuleNature identifiers and a false flag.
 */
package com.cyderex.ide.ui.properties;

public class WebProjectPropertySectionFilterOld extends AbstractProjectNaturePropertySectionFilter {
  
  public WebProjectPropertySectionFilterOld() {
    super(
        new String[] {
          "com.cyderex.ide.wrprojectnature", "com.cyderex.ide.WebModelNature", "com.cyderex.ide.ModuleNature"
        }, false);
  }

}
