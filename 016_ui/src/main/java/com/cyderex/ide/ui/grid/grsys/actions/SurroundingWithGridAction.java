/*
 * Fixes the surround behaviour to the GRID target type, so the selection is wrapped in a new grid;
 * the source type comes from the current grid root.
 */
package com.cyderex.ide.ui.grid.grsys.actions;

import com.cyderex.ide.core.grid.grsys.converter.GridType;
import com.cyderex.ide.ui.grid.grsys.views.GrSysViewPageConfiguration;

import org.eclipse.ui.IWorkbenchPart;

/**
 * Surrounds the selection with a grid
 */
public final class SurroundingWithGridAction extends
		SurroundingWithContainerAction {

	public SurroundingWithGridAction(IWorkbenchPart part,
			GrSysViewPageConfiguration conf) {
		super(part, conf, GridType.GRID);
	}

}
