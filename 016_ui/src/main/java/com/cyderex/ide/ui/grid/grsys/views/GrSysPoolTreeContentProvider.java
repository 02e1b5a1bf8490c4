package com.cyderex.ide.ui.grid.grsys.views;

import com.google.common.collect.Lists;
import com.cyderex.ide.components.core.ComponentsProjectType;
import com.cyderex.ide.core.grid.GridHelper;
import com.cyderex.ide.model.IGenericPanelLike;
import com.cyderex.ide.ui.grid.views.GridTreeContentProvider;
import com.cyderex.ide.ui.grid.views.GridTreeNodes;

import java.util.List;

public final class GrSysPoolTreeContentProvider extends GridTreeContentProvider {

  /**
   * Kept so that getChildren can decide whether to add the grid container node.
   */
  public GrSysPoolTreeContentProvider(ComponentsProjectType componentsProjectType) {
    super(componentsProjectType);
  }

  @Override
  public Object[] getChildren(Object parentElement) {
    Object[] children = super.getChildren(parentElement);
    if (children == null)
      children = new Object[0];
    
    if (parentElement instanceof IGenericPanelLike) {
      if (parentElement == GridHelper.getPageGridOwner((IGenericPanelLike) parentElement)) {
        IGenericPanelLike page = (IGenericPanelLike) parentElement;
        List<Object> newChildren = Lists.newArrayList(); 
        int j;
        for (j = 0; j < children.length; j++) {
          Object obj = children[j];
          if (obj instanceof GridTreeNodes.CustomLocationGridTreeNode)
            break;
          newChildren.add(obj);
        }

        if (ComponentsProjectType.MOBILE != componentsProjectType)
          newChildren.add(new GridTreeNodes.GridContainer(page));
        newChildren.add(new GridTreeNodes.CellContainer(page));

        for (; j < children.length; j++) {
          Object obj = children[j];
          if (!(obj instanceof GridTreeNodes.CustomLocationGridTreeNode)) {
            newChildren.add(children[j]);
          }
        }
        return newChildren.toArray();
      } 

    }
    return children;
  }

}
