/*
 * Toolbar action that expands or collapses the whole subtree of each node in a given set within
 * the page's sync tree. The direction, label and icon are fixed when the action is created.
 */
package com.cyderex.ide.mobile.ui.actions;

import com.cyderex.ide.mobile.ui.MobileUIImages;
import com.cyderex.ide.mobile.ui.wiewers.MobileSyncTree;
import com.cyderex.ide.mobile.ui.wizard.SynchronizationPage;

import java.util.Iterator;
import java.util.Set;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.viewers.AbstractTreeViewer;

public class ExpandCollapseAction extends Action{

	private SynchronizationPage page;
	private Set<Object> nodes;
	private boolean expand;
	
	public ExpandCollapseAction(SynchronizationPage page, boolean expand) {
		this.page = page;
		this.expand = expand;
		
		if(expand) {
			setText("Expand All");
			setImageDescriptor(MobileUIImages.getDescriptor(MobileUIImages.Key.EXPAND_ALL));
		} else {
			setText("Collapse All");
			setImageDescriptor(MobileUIImages.getDescriptor(MobileUIImages.Key.COLLAPSE_ALL));
		}
	}
	
	@Override
	public void run() {
		MobileSyncTree tree = page.getMobileSyncTree();
		// setNodes must be called before run; until then the node set is null.
		Iterator<?> iter = nodes.iterator();
		while(iter.hasNext()) {
			if(expand) {
				// ALL_LEVELS makes the expand or collapse reach every descendant of the node, not
				// just its direct children.
				tree.expandToLevel(iter.next(), AbstractTreeViewer.ALL_LEVELS);
			} else {
				tree.collapseToLevel(iter.next(), AbstractTreeViewer.ALL_LEVELS);
			}
		}
	}
	
	public void setNodes(Set<Object> nodes) {
		this.nodes = nodes;
	}
}
