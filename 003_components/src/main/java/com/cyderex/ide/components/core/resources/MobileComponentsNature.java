/*
 * Project nature for mobile components under the ID below; it returns an empty builder ID list, so
 * it names no builders.
 */
package com.cyderex.ide.components.core.resources;

import com.cyderex.commons.eclipse.core.resources.AbstractProjectNature;

import java.util.Collections;

public final class MobileComponentsNature extends AbstractProjectNature {

  public static final String ID = "com.cyderex.ide.units.mobilecomponentsnature";

  @Override
  protected Iterable<String> getBuilderIds() {
    return Collections.emptyList();
  }

}
