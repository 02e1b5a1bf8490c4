/*
 * Runs after data services change. If the database reference names an id that no longer resolves
 * in the root element, it clears the attribute and records the change as undoable operations.
 * Otherwise it returns null.
 */
package com.cyderex.ide.core.operations;

import com.google.common.base.Strings;
import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.commons.mf.operations.Operations;
import com.cyderex.commons.mf.operations.RedoUndoOperations;
import com.cyderex.ide.model.IDataServices;

public final class DataServicesPostUpdateStrategy extends AbstractWebMLPostUpdateStrategy<IDataServices> {
	@Override
	protected RedoUndoOperations postUpdateChanges(IDataServices dataServices, IMFRootElement rootElement) {
		String dataServicesDatabase = dataServices.valueOf("@db:dataServicesDatabase");
		// A missing or empty reference is left alone. Only a non-empty id that no longer resolves
		// is cleared, by setting the attribute to null.
		if (!Strings.isNullOrEmpty(dataServicesDatabase) && rootElement.getElementById(dataServicesDatabase) == null) {
			RedoUndoOperations res = new RedoUndoOperations();
			Operations.changeAttributeValue(dataServices, "db:dataServicesDatabase", null, res, rootElement);
			return res;
		}

		return null;
	}
}
