/*
 * Labels the sync tree. Model nodes show their diff name and diff image, and the four grouping
 * categories add a count of the elements beneath them. The count walks the tree's filtered
 * children, so it matches what the tree shows.
 */
package com.cyderex.ide.mobile.ui.wiewers;

import com.cyderex.ide.mobile.ui.Category;
import com.cyderex.ide.mobile.ui.MobileUIImages;
import com.cyderex.ide.mobile.ui.model.Association;
import com.cyderex.ide.mobile.ui.model.DomainClass;
import com.cyderex.ide.mobile.ui.model.SyncNode;

import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.swt.graphics.Image;

public class MobileSyncTreeLabelProvider extends LabelProvider {

	private MobileSyncTree tree;
	
	public MobileSyncTreeLabelProvider(MobileSyncTree tree){
		this.tree = tree;
	}

	@Override
	public String getText(Object obj) {
		if (obj instanceof SyncNode) {
			return ((SyncNode) obj).getDiffName();
		} else if (obj == Category.DATA_SERVICES||obj == Category.USER_SERVICES){
			// Categories read "<text>  [n elements]"; NO_CHANGES and other objects show only their
			// plain text.
			return super.getText(obj)+"  ["+this.countDescendant(obj)+" elements]";
		} else if (obj == Category.CLASSES){
			return super.getText(obj)+"  ["+ countDescendant(obj)+" elements]";
		} else if (obj == Category.RELATIONSHIPS){
			return super.getText(obj)+"  ["+ countDescendant(obj)+" elements]";
		} else {
			return super.getText(obj);
		}
	}

	/**
	 * Counts every DomainClass and Association at or below obj, while categories and packages only
	 * add up their children. For example, CLASSES holding two classes and a package with one class
	 * gives 3.
	 */
	private int countDescendant(Object obj){
		int count = 0;
		if (obj instanceof DomainClass || obj instanceof Association){
			count = 1;
		}
		
		Object[] children = tree.getFilteredChildren(obj);
		if (children == null) {
			return count;
		}else{
			for (Object child : children){
				count += countDescendant(child);
			}
		}
		return count;
	}
	
	
	@Override
	public Image getImage(Object element) {
		// Stays null for objects that have no matching image.
		Image image = null;
		if (element instanceof SyncNode) {
			SyncNode syncNode = (SyncNode) element;
			image = MobileUIImages.getDiffImage(syncNode);
		} else if (element == Category.DATA_SERVICES) {
			image = MobileUIImages.get(MobileUIImages.Key.DATA_SERVICES);
		} else if (element == Category.USER_SERVICES) {
			image = MobileUIImages.get(MobileUIImages.Key.USER_SERVICES);
		} else if (element == Category.CLASSES) {
			image = MobileUIImages.get(MobileUIImages.Key.CLASSES);
		} else if (element == Category.RELATIONSHIPS) {
			image = MobileUIImages.get(MobileUIImages.Key.ASSOCIATIONS);
		} else if (element == Category.NO_CHANGES) {
			image = MobileUIImages.get(MobileUIImages.Key.NO_CHANGES);
		}

		return image;
	}
}
