/*
 * A security section that passes the data service nature identifier to its superclass.
 */
package com.cyderex.ide.ui.properties;

public final class SecurityDataServiceProjectPropertySection
    extends
      DefaultSecurityPropertySection {

  public SecurityDataServiceProjectPropertySection() {
    super("com.cyderex.ide.DataServiceNature");
  }

}
