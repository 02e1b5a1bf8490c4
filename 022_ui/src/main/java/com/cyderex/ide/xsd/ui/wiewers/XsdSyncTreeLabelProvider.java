/*
 * Labels sync tree items: nodes show their diff name and image, and the two category markers show
 * their default text plus a count of the visible entities and relationships beneath them.
 */
package com.cyderex.ide.xsd.ui.wiewers;

import com.cyderex.ide.xsd.ui.Category;
import com.cyderex.ide.xsd.ui.XsdImages;
import com.cyderex.ide.xsd.ui.model.Entity;
import com.cyderex.ide.xsd.ui.model.Relationship;
import com.cyderex.ide.xsd.ui.model.SyncNode;

import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.swt.graphics.Image;

public class XsdSyncTreeLabelProvider extends LabelProvider {
    private XsdSyncTree tree;

    public XsdSyncTreeLabelProvider(XsdSyncTree tree) {
        this.tree = tree;
    }

    public String getText(Object obj) {
        if (obj instanceof SyncNode) {
            return ((SyncNode) obj).getDiffName();
        } else if (obj == Category.ENTITIES) {
            return super.getText(obj) + "  [" + (countDescendant(obj)) + " elements]";
        } else if (obj == Category.RELATIONSHIPS) {
            return super.getText(obj) + "  [" + (countDescendant(obj)) + " elements]";
        }
        return super.getText(obj);
    }

    /**
     * Recurses over the tree's filtered children and adds one for each Entity or Relationship it
     * meets. Other node kinds are walked but not counted, so a category holding one package with
     * two entities reads [2 elements].
     */
    private int countDescendant(Object obj) {
        int count = 0;
        if (obj instanceof Entity || obj instanceof Relationship) {
            count = count + 1;
        }
        Object[] children = tree.getFilteredChildren(obj);
        if (children != null) {
            for (Object child : children) {
                count += countDescendant(child);
            }
        }
        return count;
    }

    /**
     * Returns null for anything that is neither a SyncNode nor a category marker.
     */
    public Image getImage(Object element) {
        Image image = null;
        if (element instanceof SyncNode) {
            SyncNode syncNode = (SyncNode) element;
            image = XsdImages.getDiffImage(syncNode);
        } else if (element == Category.ENTITIES) {
            image = XsdImages.get(XsdImages.Key.ENTITIES);
        } else if (element == Category.RELATIONSHIPS) {
            image = XsdImages.get(XsdImages.Key.RELATIONSHIPS);
        }
        return image;
    }
}
