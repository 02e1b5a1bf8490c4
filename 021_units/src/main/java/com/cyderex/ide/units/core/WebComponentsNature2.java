package com.cyderex.ide.units.core;

import com.cyderex.commons.eclipse.core.resources.AbstractProjectNature;

import java.util.Collections;

/**
 * <p>
 * The class <code>WebComponentsNature2</code> represents the nature associated to web components projects.
 * </p>
 */
public final class WebComponentsNature2 extends AbstractProjectNature {

  /**
   * The web components builder is the only builder id this nature declares.
   */
  @Override
  protected Iterable<String> getBuilderIds() {
    return Collections.singleton("com.cyderex.ide.units.webcomponentsbuilder");
  }

}
