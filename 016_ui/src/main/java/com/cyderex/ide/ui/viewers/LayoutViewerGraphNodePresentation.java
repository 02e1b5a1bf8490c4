/*
 * Layout viewer node presentation: it passes two empty strings to its superclass, and its public
 * type check does nothing.
 */
package com.cyderex.ide.ui.viewers;

import com.cyderex.commons.mf.IMFElement;

public final class LayoutViewerGraphNodePresentation extends AbstractWebMLGraphNodePresentation {

  public LayoutViewerGraphNodePresentation() {
    super("", "");
  }

  @Override
  protected void checkModelPublicType(Class<? extends IMFElement> publicType) {
  }
}
