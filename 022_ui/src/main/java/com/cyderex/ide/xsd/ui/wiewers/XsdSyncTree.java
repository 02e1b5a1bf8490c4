/*
 * A bordered multi-select tree viewer, with helpers that select and scroll to items and count
 * filtered children.
 */
package com.cyderex.ide.xsd.ui.wiewers;

import com.cyderex.ide.xsd.ui.Category;

import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;

public class XsdSyncTree extends TreeViewer {
	public XsdSyncTree(Composite composite) {
		super(composite, SWT.BORDER | SWT.MULTI | SWT.V_SCROLL);
	}
	
	public void selectAndReveal(Object object) {
		setSelection(new StructuredSelection(object), true);
	}
	
	public void selectAndReveal(Object[] objects) {
		setSelection(new StructuredSelection(objects), true);
	}

	public int getChildrenCount(Object parent) {
		// For the ENTITIES category, the result sums each child's filtered child count, one level
		// deeper. Any other parent counts its own filtered children.
		if (parent == Category.ENTITIES) {
			int count = 0;
			for (Object child : super.getFilteredChildren(parent))
				count += getChildrenCount(child);
			return count;
		}
		return super.getFilteredChildren(parent).length;
	}
	
	@Override
	public Object[] getFilteredChildren(Object parent) {
		return super.getFilteredChildren(parent);
	}
}
