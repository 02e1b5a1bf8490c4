/*
 * Supplies the tree viewer with a filtered view of the sync model. The model as input yields up to
 * two category markers, each category yields its top-level nodes, and each SyncNode yields its own
 * children. Every level passes through the same recursive accept test, so a node stays visible
 * only while it, or some descendant, has no operation chosen; parents left with nothing visible
 * disappear too.
 */
package com.cyderex.ide.xsd.ui.wiewers;

import com.cyderex.ide.xsd.ui.Category;
import com.cyderex.ide.xsd.ui.Status;
import com.cyderex.ide.xsd.ui.model.Entity;
import com.cyderex.ide.xsd.ui.model.EntityPackage;
import com.cyderex.ide.xsd.ui.model.Relationship;
import com.cyderex.ide.xsd.ui.model.SyncNode;
import com.cyderex.ide.xsd.ui.model.XsdSyncModel;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.Viewer;

public class XsdSyncTreeContentProvider implements ITreeContentProvider {
  private static final Object[] EMPTY_OBJECT_ARRAY = new Object[0];
  private XsdSyncModel syncModel;

  public XsdSyncTreeContentProvider(XsdSyncModel syncModel) {
    this.syncModel = syncModel;
  }

  public Object[] getChildren(Object parent) {
    // The ENTITIES marker stands for both entities and packages, so it is added once when either
    // list has a visible node.
    if (syncModel.equals(parent)) {
      List<Object> rootNodes = new ArrayList<Object>();
      if (!filterNodes(syncModel.getEntities()).isEmpty()) {
        rootNodes.add(Category.ENTITIES);
      } else if (!filterNodes(syncModel.getPackages()).isEmpty()){
    	  rootNodes.add(Category.ENTITIES); 
      }
      if (!filterNodes(syncModel.getRelationships()).isEmpty()) {
        rootNodes.add(Category.RELATIONSHIPS);
      }
      return rootNodes.toArray();
    } else {
      List<SyncNode> nodes = new ArrayList<SyncNode>();
      if (parent == Category.ENTITIES) {
        nodes.addAll(syncModel.getEntities());
        nodes.addAll(syncModel.getPackages());
      } else if (parent == Category.RELATIONSHIPS) {
        nodes.addAll(syncModel.getRelationships());
      } else if (parent instanceof SyncNode) {
        nodes.addAll(((SyncNode) parent).getChildren());
      }
      nodes = filterNodes(nodes);
      return nodes.isEmpty() ? EMPTY_OBJECT_ARRAY : nodes.toArray();
    }
  }

  /**
   * Entities directly under a package report that package, other entities report the ENTITIES
   * marker, and relationships report the RELATIONSHIPS marker, matching where getChildren places
   * them.
   */
  public Object getParent(Object element) {
    if (element instanceof SyncNode) {
      if (element instanceof Entity) {
        if(((Entity)element).getParent() instanceof EntityPackage) {
          return ((SyncNode) element).getParent();
        } else 
          return Category.ENTITIES;
      } else if (element instanceof Relationship) {
        return Category.RELATIONSHIPS;
      } else {
        return ((SyncNode) element).getParent();
      }
    }
    return null;
  }

  public boolean hasChildren(Object element) {
    // Builds and filters the full child list just to test its length.
    if (getChildren(element).length > 0) {
      return true;
    }
    return false;

  }

  public Object[] getElements(Object element) {
    return getChildren(element);
  }

  public void dispose() {
    syncModel = null;
  }

  public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {

  }

  private List<SyncNode> filterNodes(List<? extends SyncNode> nodes) {
    List<SyncNode> result = new ArrayList<SyncNode>();
    for (SyncNode node : nodes) {
      if (accept(node)) {
        result.add(node);
      }
    }
    return result;
  }

  /**
   * Any accepted descendant keeps the node. Otherwise it is hidden when it has an operation, is a
   * package, or is INOUT with children; for example, an INOUT entity whose two attributes both
   * have operations is hidden.
   */
  private boolean accept(SyncNode node) {
    for (Object child : node.getChildren()) {
      if (accept((SyncNode) child)) {
        return true;
      }
    }
    if (node.getOperation() != null) {
      return false;
    } else if (node instanceof EntityPackage) {
      return false;
    } else if (node.getStatus() == Status.INOUT && !node.getChildren().isEmpty()) {
      return false;
    } else {
      return true;
    }
  }
}
