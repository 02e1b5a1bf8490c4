/*
 * After an update, removes an operation that has no type. Otherwise it prunes assignedRoles
 * entries that are not valid references to Role elements. The edits are returned as undoable
 * operations.
 */
package com.cyderex.ide.core.operations;

import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.commons.mf.operations.MFPostUpdateStrategyOperationHelper;
import com.cyderex.commons.mf.operations.Operations;
import com.cyderex.commons.mf.operations.RedoUndoOperations;
import com.cyderex.ide.model.IUserServiceOperation;

public final class UserServiceOperationPostUpdateStrategy extends
		AbstractWebMLPostUpdateStrategy<IUserServiceOperation> {

	@Override
	protected RedoUndoOperations postUpdateChanges(IUserServiceOperation elem, IMFRootElement rootElem) {
		// Only elements that belong to this root are processed.
		if (elem.getRootElement() != rootElem) {
			return null;
		}
		RedoUndoOperations operations = new RedoUndoOperations();
		if (elem.getType() == null) {
			Operations.removeNode(elem, operations, rootElem);
		} else {
			MFPostUpdateStrategyOperationHelper.removeInvalidReferences(elem,
					"assignedRoles", "Role", rootElem, operations);
		}
		return operations;
	}
}
