package com.cyderex.ide.ui.grid.grsys.views;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.ui.editors.AbstractTreeNodePresentation;
import com.cyderex.ide.ui.grid.std.views.StdTreeGridPresentation;

import java.util.List;

import org.eclipse.core.resources.IResource;
import org.eclipse.swt.graphics.Image;

/**
 * Tree labels, images and child filtering for grid elements, all taken from the standard grid
 * presentation. The private constructor leaves INSTANCE as the only object.
 */
public final class GrSysTreeNodePresentation extends AbstractTreeNodePresentation {

  public static final GrSysTreeNodePresentation INSTANCE = new GrSysTreeNodePresentation();

  private GrSysTreeNodePresentation() {
    super();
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
   * Whatever filtering or ordering the standard presentation applies to model children applies
   * here without change.
   */
  public List<?> processModelChildren(List<?> children) {
    return StdTreeGridPresentation.INSTANCE.processModelChildren(children);
  }

}
