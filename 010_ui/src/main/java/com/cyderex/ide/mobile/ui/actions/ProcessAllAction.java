package com.cyderex.ide.mobile.ui.actions;

import com.cyderex.ide.mobile.ui.MobileUIImages;
import com.cyderex.ide.mobile.ui.Operation;
import com.cyderex.ide.mobile.ui.model.DomainClass;
import com.cyderex.ide.mobile.ui.model.DomainClassPackage;
import com.cyderex.ide.mobile.ui.model.SyncNode;
import com.cyderex.ide.mobile.ui.wizard.SynchronizationPage;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import org.eclipse.jface.action.Action;

/**
 * Hands every node that is still eligible to SetOperationAction in a single run.
 */
public class ProcessAllAction extends Action {
	private SetOperationAction setOpAction;
	private SynchronizationPage page;

	public ProcessAllAction(SynchronizationPage page, boolean incoming) {
		setOpAction = new SetOperationAction(page);
		
		// Only the incoming case sets the IMPORT operation, the icon and the tooltip.
		if(incoming) {
			setImageDescriptor(MobileUIImages.getDescriptor(MobileUIImages.Key.IMPORT_ALL));
			setToolTipText("Import All Elements");
			setOpAction.setAction(Operation.IMPORT);
		}
		this.page = page;
	}
	
	
	@Override
	public void run() {
		// Filters a copy, so removing ineligible nodes leaves the model's collection untouched.
		Set<SyncNode> elements = new HashSet<SyncNode>();
		elements.addAll(page.getSyncModel().getAllNodes());
		for(Iterator<SyncNode> i = elements.iterator(); i.hasNext();) {
			SyncNode node = i.next();
			if(node instanceof DomainClassPackage) {
				//no operation can be applied to a package
				i.remove();
			} else {
				if(node.getOperation() != null) {
					//if it already has an operation don't change it, just remove it
					//from the list and leave the state unchanged
					i.remove();
				} else {
					//a domainclass must not be selected if any of its children has an operation other than remove
					if(node instanceof DomainClass) {
						for(Object childObject : node.getChildren()) {
							SyncNode child = (SyncNode) childObject;
							if(child.getOperation() != null && child.getOperation() != Operation.REMOVE) {
								// The break is required because a second i.remove() for the same
								// element would throw IllegalStateException.
								i.remove();
								break;
							}
						}
					}
				}
			}
		}
		setOpAction.setNodes(elements);
		setOpAction.run();
	}
}
