/*
 * Listens for expansion in the outline tree. When an item's model element matches a plugin type,
 * it reveals the children of the child items that the type's conditional-expression sub-types
 * select. The type is looked up by the element's qualified name, among the model's referenced
 * projects, using the components project type of the file's project. A busy flag, reset in
 * finally, makes nested expansion calls return at once. Collapses are ignored.
 */
package com.cyderex.ide.ui.editors;

import com.google.common.collect.Sets;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.MFPlugin;
import com.cyderex.ide.components.core.ComponentsProjectType;
import com.cyderex.ide.core.UnitHelper;
import com.cyderex.ide.model.IWebMLElement;
import com.cyderex.ide.units.core.IConditionalExpression;
import com.cyderex.ide.units.core.IPluginPropertyHolder;
import com.cyderex.ide.units.core.ISubPluginType;

import java.util.Set;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.gef.EditPart;
import org.eclipse.swt.events.TreeEvent;
import org.eclipse.swt.events.TreeListener;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;

/*
 * 
 * This class is used to expand some "configuration nodes" inside OUTLINE editor.
 */

public class ContentOutlineTreeListener implements TreeListener {
  
  /**
   * True only while treeExpanded runs; both listener methods are synchronized on this instance.
   */
  private boolean busy = false;

  public synchronized void treeExpanded(TreeEvent e) {
    if (busy) {
      return;
    }
    try {
      busy = true;
      final Tree tree = getTree(e);
      if (tree == null) {
        return;
      }
      IWebMLElement element = getWebMLElement(e);

      // Without a root element there is no model file or referenced projects to search.
      if (element == null || element.getRootElement() == null) {
        return;
      }

      IProject[] referencedProjects = MFPlugin.getDefault().getReferencedProjects(element.getRootElement());
      IFile modelFile = MFPlugin.getDefault().getFile(element.getRootElement());
      IProject project = null;
      if (modelFile != null) {
        project = modelFile.getProject();
      }
      if (project != null) {
        ComponentsProjectType componentsProjectType = ComponentsProjectType.getSupportedType(project);
        IPluginPropertyHolder<?, ?, ?> type = UnitHelper.getTypeByName(element.getQName().getQualifiedName(),
            referencedProjects, componentsProjectType);
        if (type != null) {
          // Only sub-types that are conditional expressions act as selectors, and the set drops
          // duplicates.
          Set<IConditionalExpression<?, ?, ?, ?>> selectorTypes = Sets.newHashSet();
          for (ISubPluginType<?, ?, ?, ?> subType : type.getSubPluginTypes()) {
            if (subType instanceof IConditionalExpression<?, ?, ?, ?>) {
              selectorTypes.add((IConditionalExpression<?, ?, ?, ?>) subType);
            }
          }
          Set<IMFElement> selector = Sets.newHashSet();
          for (IConditionalExpression<?, ?, ?, ?> selectorType : selectorTypes) {
            // Each selector's element name picks matching elements under the expanded element;
            // their union decides which child items to open.
            selector.addAll(element.selectElements(selectorType.getElementName()));
          }
          for (TreeItem item : ((TreeItem) e.item).getItems()) {
            Object data = item.getData();
            if (data instanceof EditPart) {
              data = ((EditPart) data).getModel();
            }
            if (data != null) {
              // Each matching child that is still collapsed is opened by showing each of its own
              // items; children already expanded are left alone.
              if (selector.contains(data) && !item.getExpanded()) {
                for (TreeItem item2 : item.getItems()) {
                  tree.showItem(item2);
                }
              }
            }
          }
        }
      }
    } finally {
      busy = false;
    }
  }

  public synchronized void treeCollapsed(TreeEvent e) {}

  private static final Tree getTree(TreeEvent e) {
    if (e == null) {
      return null;
    }
    if (e.widget instanceof Tree && !e.widget.isDisposed()) {
      return (Tree) e.widget;
    }
    return null;
  }

  /**
   * Returns the model only when the item's data is an edit part whose model is an IWebMLElement;
   * raw item data is not accepted here.
   */
  private static final IWebMLElement getWebMLElement(TreeEvent e) {
    if (e == null) {
      return null;
    }
    if (e.item instanceof TreeItem) {
      TreeItem item = (TreeItem) e.item;
      Object data = item.getData();
      if (data instanceof EditPart) {
        data = ((EditPart) data).getModel();
        if (data instanceof IWebMLElement) {
          return (IWebMLElement) data;
        }
      }
    }
    return null;
  }

}
