/*
 * Toolbar action that gives one operation to every eligible node in the model. The operation is
 * IMPORT when the action is built as incoming and EXPORT otherwise. run() filters the model's
 * nodes and passes them to a wrapped SetOperationAction, which does the actual assignment.
 */
package com.cyderex.ide.ui.dbsync.actions;

import com.cyderex.ide.ui.dbsync.Constants;
import com.cyderex.ide.ui.dbsync.DBSyncImages;
import com.cyderex.ide.ui.dbsync.model.Entity;
import com.cyderex.ide.ui.dbsync.model.EntityPackage;
import com.cyderex.ide.ui.dbsync.model.SyncNode;
import com.cyderex.ide.ui.dbsync.wizards.SynchronizationPage;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import org.eclipse.jface.action.Action;

public class ProcessAllAction extends Action {

	/**
	 * Created once in the constructor, with its operation fixed there; run only changes the nodes
	 * it receives.
	 */
	private SetOperationAction setOpAction;
	private SynchronizationPage page;

	public ProcessAllAction(SynchronizationPage page, boolean incoming) {
		setOpAction = new SetOperationAction(page, page.getModelValidator());
		if (incoming) {
			this.setImageDescriptor(DBSyncImages.getDescriptor(DBSyncImages.Key.IMPORT_ALL));
			this.setToolTipText("Import All Objects");
			setOpAction.setAction(Constants.Operation.IMPORT);
		} else {
			this.setImageDescriptor(DBSyncImages.getDescriptor(DBSyncImages.Key.EXPORT_ALL));
			this.setToolTipText("Export All Objects");
			setOpAction.setAction(Constants.Operation.EXPORT);
		}
		this.page = page;
	}

	@Override
	public void run() {
		// The nodes are copied into a new set, so the removals below change only the copy and not
		// the model's collection.
		Set<SyncNode> elements = new HashSet<>();
		elements.addAll(page.getModel().getAllNodes());
		Iterator<SyncNode> iterator = elements.iterator();

		while (iterator.hasNext()) {
			SyncNode node = iterator.next();
			// Packages are never processed directly.
			if (node instanceof EntityPackage) {
				iterator.remove();
			} else if (node.getOperation() != null) {
				iterator.remove();
			} else if (node instanceof Entity) {
				// skip entities whose children already have a non-remove operation
				for (SyncNode child : node.getChildren()) {
					if (child.getOperation() != null
							&& child.getOperation() != Constants.Operation.REMOVE) {
						iterator.remove();
						break;
					}
				}
			}
		}
		setOpAction.setNodes(elements);
		setOpAction.run();
	}
}
