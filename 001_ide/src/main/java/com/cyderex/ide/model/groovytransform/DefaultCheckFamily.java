/*
 * Immutable check family holding a required title and an optional description, which is null when
 * built with the one-argument constructor.
 */
package com.cyderex.ide.model.groovytransform;

import static com.google.common.base.Preconditions.checkNotNull;

import javax.annotation.Nullable;

public class DefaultCheckFamily implements CheckFamily {
  private final String genericTitle;

  @Nullable private final String genericDescription;

  public DefaultCheckFamily(String genericTtitle) {
    this.genericTitle = checkNotNull(genericTtitle);
    this.genericDescription = null;
  }

  /**
   * Both arguments are checked, so a null description here throws NullPointerException instead of
   * being stored.
   */
  public DefaultCheckFamily(String genericTtitle, String genericDescription) {
    this.genericTitle = checkNotNull(genericTtitle);
    this.genericDescription = checkNotNull(genericDescription);
  }

  public String getGenericTitle() {
    return genericTitle;
  }

  @Nullable public String getGenericDescription() {
    return genericDescription;
  }

  /**
   * Shows a family by its title alone.
   */
  @Override public String toString() {
    return getGenericTitle();
  }
}
