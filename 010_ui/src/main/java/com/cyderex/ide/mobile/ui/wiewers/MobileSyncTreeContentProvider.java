/*
 * Supplies the structure of the sync tree from a MobileSyncModel. With no changes the root holds
 * only NO_CHANGES; otherwise it holds USER_SERVICES and DATA_SERVICES. DATA_SERVICES offers
 * CLASSES and RELATIONSHIPS only when they have nodes to show. Each list of model nodes passes
 * through filterNodes, and getParent maps nodes and categories back up to their grouping.
 */
package com.cyderex.ide.mobile.ui.wiewers;

import com.cyderex.ide.mobile.ui.Category;
import com.cyderex.ide.mobile.ui.Status;
import com.cyderex.ide.mobile.ui.model.Association;
import com.cyderex.ide.mobile.ui.model.DomainClass;
import com.cyderex.ide.mobile.ui.model.DomainClassPackage;
import com.cyderex.ide.mobile.ui.model.MobileSyncModel;
import com.cyderex.ide.mobile.ui.model.SyncNode;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.Viewer;

@SuppressWarnings("rawtypes")
public class MobileSyncTreeContentProvider implements ITreeContentProvider {

	private static final Object[] EMPTY_OBJECT_ARRAY = new Object[0];

	private MobileSyncModel syncModel;

	public MobileSyncTreeContentProvider(MobileSyncModel syncModel) {
		this.syncModel = syncModel;
	}

	@Override
	public Object[] getChildren(Object parent) {
		// The model object itself serves as the viewer input and the tree root.
		if (syncModel.equals(parent)) {
			List<Object> rootNodes = new ArrayList<Object>();
			if (!syncModel.changesFound()){
				rootNodes.add(Category.NO_CHANGES);
			} else {
				rootNodes.add(Category.USER_SERVICES);
				rootNodes.add(Category.DATA_SERVICES);
			}
			return rootNodes.toArray();
		} else if (Category.USER_SERVICES == parent) {
			List<SyncNode> nodes = new ArrayList<SyncNode>();
			// The app-user class comes first, followed by the assigned user associations, and both
			// pass through the filter.
			DomainClass appUserDomainClass = syncModel.getAppUserDomainClass();
			if (appUserDomainClass != null) {
				nodes.add(appUserDomainClass);
			}
			nodes.addAll(syncModel.getAssignedUserAssociations());
            nodes = filterNodes(nodes);
			return !nodes.isEmpty()?nodes.toArray(): EMPTY_OBJECT_ARRAY;
		} else if (Category.DATA_SERVICES == parent) {
			List<Object> secondLevelNodes = new ArrayList<Object>();
			// CLASSES is added when either the filtered top-level classes or the filtered packages
			// are non-empty, and RELATIONSHIPS when filtered associations remain. An empty
			// category is not offered.
			if (!filterNodes(syncModel.getDomainClassesWithoutAppUser()).isEmpty()) {
				secondLevelNodes.add(Category.CLASSES);
			} else if (!filterNodes(syncModel.getPackages()).isEmpty()) {
				secondLevelNodes.add(Category.CLASSES);
			}
			if (!filterNodes(syncModel.getAssociationsWithoutAssignedUserAssociations()).isEmpty()) {
				secondLevelNodes.add(Category.RELATIONSHIPS);
			}
			return !secondLevelNodes.isEmpty() ? secondLevelNodes.toArray() : EMPTY_OBJECT_ARRAY;
		} else {
			List<SyncNode> nodes = new ArrayList<SyncNode>();
			if (parent == Category.CLASSES) {
				nodes.addAll(syncModel.getDomainClassesWithoutAppUser());
				nodes.addAll(syncModel.getPackages());
			} else if (parent == Category.RELATIONSHIPS) {
				nodes.addAll(syncModel.getAssociationsWithoutAssignedUserAssociations());
			} else if (parent instanceof SyncNode) {
				// Any other node contributes its own filtered children, such as the classes inside
				// a package.
				nodes.addAll(((SyncNode) parent).getChildren());
			}
            nodes = filterNodes(nodes);
			return !nodes.isEmpty() ? nodes.toArray() : EMPTY_OBJECT_ARRAY;
		}
	}

	@Override
	public Object getParent(Object element) {
		// A class inside a package returns that package, the class with id "MUser" returns
		// USER_SERVICES and any other class returns CLASSES. Associations go to USER_SERVICES or
		// RELATIONSHIPS, and a package directly under the model returns CLASSES.
		if (element instanceof SyncNode) {
			if (element instanceof DomainClass) {
				if (((DomainClass) element).getParent() instanceof DomainClassPackage) {
					return ((SyncNode) element).getParent();
				}
				if ("MUser".equals(((DomainClass) element).getId())) {
					return Category.USER_SERVICES;
				}
				return Category.CLASSES;
			} else if (element instanceof Association) {
				if (((Association) element).isUserAssociation()) {
					return Category.USER_SERVICES;
				} else {
					return Category.RELATIONSHIPS;
				}
			} else if (element instanceof DomainClassPackage && ((SyncNode) element).getParent() == syncModel) {
				return Category.CLASSES;
			}
			return ((SyncNode) element).getParent();
		}
		if (element == Category.CLASSES || element == Category.RELATIONSHIPS) {
			return Category.DATA_SERVICES;
		}
		// Other categories and other non-SyncNode objects report no parent.
		return null;
	}

	@Override
	public boolean hasChildren(Object element) {
		// Builds and filters the whole child list just to test it, so each call costs as much as
		// getChildren.
		if (getChildren(element).length > 0) {
			return true;
		} else {
			return false;
		}
	}

	@Override
	public Object[] getElements(Object element) {
		return getChildren(element);
	}

	@Override
	public void dispose() {
		this.syncModel = null;
	}

	@Override
	public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {

	}


    /**
     * Keeps the input order and collects the kept nodes into a new list, so the model's own lists
     * are not modified.
     */
    private List<SyncNode> filterNodes(List<? extends SyncNode> nodes) {
        List<SyncNode> result = new ArrayList<>();
        for (SyncNode node: nodes) {
            if (accept(node)) {
                result.add(node);
            }
        }
        return result;
    }

    /**
     * Checks if node is accepted by filter.
     *
     * @param node the node
     * @return true, if accepted
     */
    private boolean accept(SyncNode node) {

        // A node with any accepted descendant is kept, even if the checks below would reject it on
        // its own. Otherwise the node is dropped when it has an operation, is a package, or has
        // status INOUT with children. For example, a package shows only while it holds an accepted
        // class.
        for (SyncNode child: node.getChildren()) {
            if (accept(child)) {
                return true;
            }
        }
        if (node.getOperation() != null) {
            return false;
        }
        if (node instanceof DomainClassPackage) {
            return false;
        }
        if (node.getStatus() == Status.INOUT && !node.getChildren().isEmpty()) {
            return false;
        }
        return true;
    }
}
