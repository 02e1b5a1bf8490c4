/*
 * Rebuilds a deployment plan's taskOrder after its DeploymentTask children change. Ids of removed
 * tasks are dropped, the surviving ids keep their old order, and ids not yet listed are added at
 * the end. A change produces a redo/undo pair of attribute sets, which getOperations applies at
 * once and returns.
 */
package com.cyderex.ide.core.operations;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.operations.MFPostUpdater;
import com.cyderex.commons.mf.operations.RedoUndoOperations;
import com.cyderex.commons.mf.operations.SetAttributeMFOperation;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.apache.commons.collections.IteratorUtils;
import org.apache.commons.lang.StringUtils;

public class DeploymentPlanPostUpdateStrategy extends AbstractWebMLPostUpdateStrategy {

	public RedoUndoOperations getOperations(IMFElement elem, MFPostUpdater updater) {
		RedoUndoOperations operations = new RedoUndoOperations();
		RedoUndoOperations taskOrderOperations = this.getTaskOrderOperations(elem, updater.getRootElement());
		operations.addAll(taskOrderOperations);
		// The redo operations are carried out here, so the attribute is already updated when the
		// operations object is returned.
		operations.executeRedoOperations();
		return operations;
	}
	
	protected RedoUndoOperations getTaskOrderOperations(IMFElement elem, IMFElement rootElem) {
		String childTagName = "DeploymentTask";
		String attrName = "taskOrder";
		String oldOrder = elem.valueOf("@" + attrName);

		// Example: taskOrder is "t1 t2 t3" and the children are t3, t4 and t1. Stale t2 is
		// removed, t1 and t3 are consumed from newIds, and "t1 t3 t4" results.
		List<String> oldIds = new ArrayList<String>(Arrays.asList(StringUtils.split(oldOrder, ' ')));
		Set<String> newIds = new HashSet<String>();		
		for (IMFElement childElem : elem.selectElements(childTagName)) {
			newIds.add(childElem.valueOf("@id"));
		}
		
		for (Iterator<String> i = oldIds.iterator(); i.hasNext();) {
			String id = i.next();
			if (!newIds.contains(id)) {
				i.remove();
			} else {
				// Removing a listed id leaves only the tasks not yet in the order, which are then
				// appended.
				newIds.remove(id);
			}
		}
				
		// Appended ids follow HashSet iteration order, not document order, when more than one new
		// task is present.
		String newOrder = StringUtils.join(IteratorUtils.chainedIterator(oldIds.iterator(), newIds.iterator()), ' ');
		// When nothing changed the method returns null and records no operation.
		if (!oldOrder.equals(newOrder)) {
			RedoUndoOperations operations = new RedoUndoOperations();
			operations.addRedoOperation(new SetAttributeMFOperation(elem, attrName, newOrder, rootElem));
			operations.addUndoOperation(new SetAttributeMFOperation(elem, attrName, oldOrder, rootElem));
			return operations;
		}
		
		return null;
	}
}
