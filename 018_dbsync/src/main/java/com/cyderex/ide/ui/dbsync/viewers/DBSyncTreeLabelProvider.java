/*
 * Labels sync tree items: nodes show their own label and an image chosen by validation, while the
 * two categories show an element count and a fixed icon.
 */
package com.cyderex.ide.ui.dbsync.viewers;

import com.cyderex.ide.ui.dbsync.Constants;
import com.cyderex.ide.ui.dbsync.DBSyncImages;
import com.cyderex.ide.ui.dbsync.ModelValidator;
import com.cyderex.ide.ui.dbsync.model.SyncNode;

import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.swt.graphics.Image;

public class DBSyncTreeLabelProvider extends LabelProvider {

	private ModelValidator validator;
	
	private DBSyncTree tree;
	
	public DBSyncTreeLabelProvider(ModelValidator validator, DBSyncTree tree) {
		this.validator = validator;
		this.tree = tree;
	}


	public static String COMPARATOR_SYMBOL = " <=> ";
	

	@Override
	public String getText(Object obj) {
		if (obj instanceof SyncNode)
			return ((SyncNode) obj).getLabel();
		else if(obj.equals(Constants.TREE_CATEGORIES[0]) || obj.equals(Constants.TREE_CATEGORIES[1])){
			// The count comes from the tree, so it reflects both the content provider's filtering
			// and the active IN or OUT filter, e.g. the category label followed by "  [3
			// elements]".
			int count = tree.getFilteredChildrenCount(obj);
			return super.getText(obj) + "  [" + count + " elements]";
		}
		return super.getText(obj);
	}

	public Image getImage(Object element) {
		Image image = null;
		if (element instanceof SyncNode) {
			SyncNode syncNode = (SyncNode) element;
			ModelValidator.ValidationResult vr = validator.validate(syncNode);
			// A non-null validation result selects the problem variant of the diff image, with
			// isError passed to choose between error and non-error.
			if(vr != null)
				image = DBSyncImages.getProblemDiffImage(syncNode, vr.isError);
			else {
				image = DBSyncImages.getDiffImage(syncNode);
			}
		} else if (Constants.TREE_CATEGORIES[0].equals(element))
			image = DBSyncImages.get(DBSyncImages.Key.ENTITIES);
		else if (Constants.TREE_CATEGORIES[1].equals(element))
			image = DBSyncImages.get(DBSyncImages.Key.RELATIONSHIPS);

		return image;
	}

}
