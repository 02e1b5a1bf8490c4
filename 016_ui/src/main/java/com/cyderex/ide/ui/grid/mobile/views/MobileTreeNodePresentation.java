/*
 * Gives the tree presentation for mobile grid elements by passing every image, text and child-list
 * request straight on to the standard grid presentation's shared instance, so mobile and standard
 * trees look the same.
 */
package com.cyderex.ide.ui.grid.mobile.views;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.ui.editors.AbstractTreeNodePresentation;
import com.cyderex.ide.ui.grid.std.views.StdTreeGridPresentation;

import java.util.List;

import org.eclipse.core.resources.IResource;
import org.eclipse.swt.graphics.Image;

public final class MobileTreeNodePresentation extends AbstractTreeNodePresentation {

  /**
   * Only instance, because the constructor is private.
   */
  public static final MobileTreeNodePresentation INSTANCE = new MobileTreeNodePresentation();

  private MobileTreeNodePresentation() {
  }

  public Image getImage(IMFElement modelElem) {
    return StdTreeGridPresentation.INSTANCE.getImage(modelElem);
  }

  public String getText(IMFElement modelElem) {
    return StdTreeGridPresentation.INSTANCE.getText(modelElem);
  }

  public String getText(IMFElement modelElem, IResource resource) {
    return StdTreeGridPresentation.INSTANCE.getText(modelElem, resource);
  }

  /**
   * Whatever filtering or ordering the standard presentation applies to children applies here
   * unchanged.
   */
  public List<?> processModelChildren(List<?> modelChildren) {
    return StdTreeGridPresentation.INSTANCE.processModelChildren(modelChildren);
  }

}
