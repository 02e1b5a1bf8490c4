/*
 * Orders tree children by the model element behind each entry. Plain elements are used as they
 * are, and view component, module and toolbar grid nodes are unwrapped to the element they hold;
 * WebMLTreeChildrenComparator then decides the order. Any other object maps to null, so where such
 * entries sort depends on how that comparator handles null.
 */
package com.cyderex.ide.ui.grid.views;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.ide.ui.grid.views.GridTreeNodes.ModuleGridTreeNode;
import com.cyderex.ide.ui.grid.views.GridTreeNodes.ToolbarGridTreeNode;
import com.cyderex.ide.ui.grid.views.GridTreeNodes.ViewComponentGridTreeNode;
import com.cyderex.ide.ui.viewers.WebMLTreeChildrenComparator;

import java.util.Comparator;

final class GridPageChildrenComparator implements Comparator<Object> {

  /**
   * A single shared instance; the private constructor prevents any other.
   */
  public static final GridPageChildrenComparator INSTANCE = new GridPageChildrenComparator();

  private GridPageChildrenComparator() {
  }

  @Override
  public int compare(Object obj1, Object obj2) {
    IMFElement elem1 = null;
    IMFElement elem2 = null;
    // Both arguments are unwrapped the same way, so swapping them only swaps the two elements
    // passed on.
    if (obj1 instanceof IMFElement) {
      elem1 = (IMFElement) obj1;
    } else if (obj1 instanceof ViewComponentGridTreeNode) {
      elem1 = ((ViewComponentGridTreeNode) obj1).getViewComponent();
    } else if (obj1 instanceof ModuleGridTreeNode) {
      elem1 = ((ModuleGridTreeNode) obj1).getModule();
    } else if (obj1 instanceof ToolbarGridTreeNode) {
      elem1 = ((ToolbarGridTreeNode) obj1).getToolbar();
    }
    if (obj2 instanceof IMFElement) {
      elem2 = (IMFElement) obj2;
    } else if (obj2 instanceof ViewComponentGridTreeNode) {
      elem2 = ((ViewComponentGridTreeNode) obj2).getViewComponent();
    } else if (obj2 instanceof ModuleGridTreeNode) {
      elem2 = ((ModuleGridTreeNode) obj2).getModule();
    } else if (obj2 instanceof ToolbarGridTreeNode) {
      elem2 = ((ToolbarGridTreeNode) obj2).getToolbar();
    }
    return WebMLTreeChildrenComparator.INSTANCE.compare(elem1, elem2);
  }
}
