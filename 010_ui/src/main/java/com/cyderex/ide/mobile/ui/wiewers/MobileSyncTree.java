package com.cyderex.ide.mobile.ui.wiewers;

import com.cyderex.ide.mobile.ui.Category;
import com.cyderex.ide.mobile.ui.model.DomainClass;

import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;

public class MobileSyncTree extends TreeViewer {

	public MobileSyncTree(Composite parent) {
		super(parent,SWT.BORDER | SWT.V_SCROLL | SWT.MULTI);
	}
	
	public void selectAndReveal(Object obj){
		this.setSelection(new StructuredSelection(obj),true);
	}
	
	public void selectAndReveal(Object objs[]){
		this.setSelection(new StructuredSelection(objs),true);
	}
	
	/**
	 * For CLASSES each class counts one and each package the filtered children it holds, so
	 * classes inside packages are counted. Every other node returns its direct filtered child count.
	 */
	public int getChildrenCount(Object obj){
		if (obj == Category.CLASSES){
			int count = 0;
			for (Object child : super.getFilteredChildren(obj)){
				count += child instanceof DomainClass ? 1 : getChildrenCount(child);
			}
			return count;
		}
		return super.getFilteredChildren(obj).length;
	}
	
	/**
	 * Widened to public so MobileSyncTreeLabelProvider can count nodes through the viewer's
	 * filtering.
	 */
	@Override
	public Object[] getFilteredChildren(Object obj) {
		return super.getFilteredChildren(obj);
	}

}
