/*
 * After an update, makes sure a content module definition holds at least one grid, then runs the
 * shared generic-page repair on it.
 */
package com.cyderex.ide.core.operations;

import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.commons.mf.operations.Operations;
import com.cyderex.commons.mf.operations.RedoUndoOperations;
import com.cyderex.ide.core.WebMLElementHelper;
import com.cyderex.ide.model.IContentModuleDefinition;
import com.cyderex.ide.model.IGrid;

public final class ContentModuleDefinitionPostUpdateStrategy
		extends
			AbstractGenericModuleDefinitionPostUpdateStrategy<IContentModuleDefinition> {
	@Override
	void doPostUpdate(IContentModuleDefinition module,
			IMFRootElement rootElement, RedoUndoOperations mut) {
		if (module.getGridList().isEmpty()) {
			// When no grid exists, a new one is created at 0, 0 and added through Operations with
			// the undo recorder, so the insertion can be undone.
			IGrid grid = WebMLElementHelper.createGrid(module, 0, 0);
			Operations.addNode(grid, module, null, false, mut, rootElement);
		}

		// Runs after the grid insert, so the repair always sees a module that has a grid.
		AbstractGenericPagePostUpdateStrategy
				.fixPage(module, mut, rootElement, true);
	}
}
