/*
 * Presentation with a no-argument constructor, used by DefaultFooGraphNodeConfig.
 */
package com.cyderex.ide.ui.viewers;

public final class DefaultWebMLGraphNodePresentation extends AbstractWebMLGraphNodePresentation {
  public DefaultWebMLGraphNodePresentation() {
    super("","");
  }
}
