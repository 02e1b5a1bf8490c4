/*
 * Toolbar action that fully expands or fully collapses a set of nodes in the synchronization
 * page's tree; the direction is fixed at construction.
 */
package com.cyderex.ide.ui.dbsync.actions;

import com.cyderex.ide.ui.dbsync.DBSyncImages;
import com.cyderex.ide.ui.dbsync.viewers.DBSyncTree;
import com.cyderex.ide.ui.dbsync.wizards.SynchronizationPage;

import java.util.Iterator;
import java.util.Set;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.viewers.TreeViewer;

public class ExpandCollapseAction extends Action {

  private SynchronizationPage page;

  /**
   * Nodes to act on; setNodes must be called before run, since run iterates this set without a
   * null check.
   */
  private Set<Object> nodes;

  private boolean expand;

  public ExpandCollapseAction(SynchronizationPage page, boolean expand) {
    super();
    this.page = page;
    this.expand = expand;
    if (expand) {
      setText("Expand All");
      setImageDescriptor(DBSyncImages.getDescriptor(DBSyncImages.Key.EXPAND_ALL));
    } else {
      setText("Collapse All");
      setImageDescriptor(DBSyncImages.getDescriptor(DBSyncImages.Key.COLLAPSE_ALL));
    }
  }

  @Override
  public void run() {
    DBSyncTree tree = page.getDBSyncTree();
    for (Iterator<?> iter = nodes.iterator(); iter.hasNext();) {
      if (expand) {
        // ALL_LEVELS applies the change to every descendant of each node, not just its direct
        // children.
        tree.expandToLevel(iter.next(), TreeViewer.ALL_LEVELS);
      } else {
        tree.collapseToLevel(iter.next(), TreeViewer.ALL_LEVELS);
      }
    }
  }

  public void setNodes(Set<Object> nodes) {
    this.nodes = nodes;
  }
}
