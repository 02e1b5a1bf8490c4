/*
 * Collects every node of the page's sync model that still lacks an operation and hands them to a
 * SetOperationAction, which it then runs. With incoming true the inner action is set to IMPORT and
 * the button shows the import-all icon and tooltip.
 */
package com.cyderex.ide.xsd.ui.actions;

import com.cyderex.ide.xsd.ui.Operation;
import com.cyderex.ide.xsd.ui.XsdImages;
import com.cyderex.ide.xsd.ui.model.Entity;
import com.cyderex.ide.xsd.ui.model.EntityPackage;
import com.cyderex.ide.xsd.ui.model.SyncNode;
import com.cyderex.ide.xsd.ui.wizard.SynchronizationPage;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import org.eclipse.jface.action.Action;

public class ProcessAllAction extends Action {
	
	private SetOperationAction setOpAction;
	private SynchronizationPage page;
	
	public ProcessAllAction(final SynchronizationPage page, boolean incoming) {
		setOpAction = new SetOperationAction(page);
		if (incoming) {
			setImageDescriptor(XsdImages.getDescriptor(XsdImages.Key.IMPORT_ALL));
			setToolTipText("Import All Objects");
			setOpAction.setAction(Operation.IMPORT);
		}
		this.page = page;
	}
	
	@Override
	public void run() {
		// Works on a copy so that iterator.remove prunes only this set and never the model's
		// collection.
		Set<SyncNode> elements = new HashSet<SyncNode>();
		elements.addAll(page.getModel().getAllNodes());
		Iterator<SyncNode> iterator = elements.iterator();
		while (iterator.hasNext()) {
			SyncNode node = iterator.next();
			// Packages are never handed to the operation.
			if (node instanceof EntityPackage) {
				iterator.remove();
			} else if (node.getOperation() != null) {
				iterator.remove();
			} else if (node instanceof Entity) {
				// skip entities having a child with a pending non-remove operation
				for (Object childObject : node.getChildren()) {
					SyncNode child = (SyncNode) childObject;
					// For example, an entity with a child marked IMPORT is dropped, while one
					// whose only marked child has REMOVE stays.
					if (child.getOperation() != null &&
							child.getOperation() != Operation.REMOVE) {
						iterator.remove();
						break;
					}
				}
			}
		}
		// Whatever remains, possibly an empty set, is passed over in one call.
		setOpAction.setNodes(elements);
		setOpAction.run();
	}

}
