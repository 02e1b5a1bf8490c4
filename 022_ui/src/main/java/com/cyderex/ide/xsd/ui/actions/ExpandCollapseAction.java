/*
 * Toolbar action that expands or fully collapses a chosen set of nodes in the synchronization
 * page's tree; the flag passed to the constructor fixes the direction, the label and the icon.
 */
package com.cyderex.ide.xsd.ui.actions;

import com.cyderex.ide.xsd.ui.XsdImages;
import com.cyderex.ide.xsd.ui.wiewers.XsdSyncTree;
import com.cyderex.ide.xsd.ui.wizard.SynchronizationPage;

import java.util.Iterator;
import java.util.Set;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.viewers.TreeViewer;

public class ExpandCollapseAction extends Action {

	private SynchronizationPage page;
	/**
	 * Assigned by setNodes, which has to be called before run; the set is kept by reference.
	 */
	private Set<Object> nodes;
	private boolean expand;
	
	public ExpandCollapseAction(SynchronizationPage page, boolean expand) {
		this.page = page;
		this.expand = expand;
		if (expand) {
			setText("Expand All");
			setImageDescriptor(XsdImages
					.getDescriptor(XsdImages.Key.EXPAND_ALL));
		} else {
			setText("Collapse All");
			setImageDescriptor(XsdImages
					.getDescriptor(XsdImages.Key.COLLAPSE_ALL));
		}
	}
	
	@Override
	public void run() {
		// The tree is fetched from the page on each run rather than cached.
		XsdSyncTree tree = page.getXsdSyncTree();
		Iterator<?> iter = nodes.iterator();
		while (iter.hasNext()) {
			if (expand) {
				// ALL_LEVELS expands or collapses the whole subtree below each node.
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
