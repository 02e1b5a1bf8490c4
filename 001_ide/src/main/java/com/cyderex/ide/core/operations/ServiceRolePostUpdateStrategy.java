/*
 * After a service role changes, removes it if it is still attached to a root and has no service
 * methods left. It then runs the service class post-update for its parent inside the same
 * undo/redo operations. In every other case it returns null.
 */
package com.cyderex.ide.core.operations;

import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.commons.mf.operations.Operations;
import com.cyderex.commons.mf.operations.RedoUndoOperations;
import com.cyderex.ide.model.IServiceClass;
import com.cyderex.ide.model.IServiceRole;

public final class ServiceRolePostUpdateStrategy extends AbstractWebMLPostUpdateStrategy<IServiceRole> {

	@Override
	protected RedoUndoOperations postUpdateChanges(IServiceRole sRole, IMFRootElement root) {
		if (sRole.getRootElement() != null &&
				sRole.getServiceMethodList().isEmpty()) {
			RedoUndoOperations undoRedoOperations = new RedoUndoOperations();
			// The parent is captured before the role is removed, so the class post-update can
			// still run on it.
			IServiceClass sClass = sRole.getParentServiceClass();
			Operations.removeNode(sRole, undoRedoOperations, root);
			ServiceClassPostUpdateStrategy.postUpdate(sClass, undoRedoOperations, root);
			return undoRedoOperations;
		}
		return null;
	}

}
