/*
 * Offers a command that turns a selected nested grid into component(s). The action is enabled only
 * when the selection's model element is an IGrid other than the current grid root. doRun rechecks
 * this and requires the grid to have a parent grid. It then executes TransformIntoUnitCommand on
 * the command stack, or shows a warning when the command cannot execute.
 */
package com.cyderex.ide.ui.grid.grsys.actions;

import com.google.common.base.Preconditions;
import com.cyderex.commons.eclipse.core.runtime.Logs;
import com.cyderex.commons.eclipse.ui.Workbenches;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.ui.viewers.SelectionHelper;
import com.cyderex.commons.startup.commons.MFDebugHelper;
import com.cyderex.ide.core.grid.GridHelper;
import com.cyderex.ide.model.IGrid;
import com.cyderex.ide.ui.WRUIPlugin;
import com.cyderex.ide.ui.grid.grsys.commands.TransformIntoUnitCommand;
import com.cyderex.ide.ui.grid.grsys.views.GrSysViewPageConfiguration;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.ui.IWorkbenchPart;

/**
 * Transform into application component
 */
public final class TransformIntoUnitAction extends AbstractTransformIntoAction {
	/**
	 * When true, calculateEnabled always returns false and the static block prints a trace line at
	 * class load.
	 */
	private static final boolean DISABLED = "".equals("xxx");
	
	public static final String LABEL = "Transform into Component(s)";

	public TransformIntoUnitAction(IWorkbenchPart part,
			GrSysViewPageConfiguration conf) {
		super(part, conf);
	}

	/**
	 * Returns null for the root grid itself, for non-grid elements and on any exception, which is
	 * logged.
	 */
	private IGrid getGrid() {
		try {
			IMFElement element = SelectionHelper
					.getModelElement(getSelection(), true);
			if (this.conf.getCurrentGridRootModel() == element) {
				return null;
			}
			if (!(element instanceof IGrid)) {
				return null;
			}
			return (IGrid) element;
		} catch (Throwable exception) {
			Logs.logError(exception, WRUIPlugin.getDefault().getBundle());
			return null;
		}
	}

	@Override
	protected boolean calculateEnabled() {
		if (DISABLED) {
			return false;
		}
		return getGrid() != null;
	}

	@Override
	protected void doRun() {
		try {
			Preconditions.checkNotNull(this.conf);
			IGrid grid = getGrid();
			Preconditions.checkNotNull(grid);
			// A grid without a parent makes checkNotNull throw; the catch below logs it and
			// nothing runs.
			IGrid parentGrid = GridHelper.getParentGrid(grid);
			Preconditions.checkNotNull(parentGrid);
			TransformIntoUnitCommand cmd = new TransformIntoUnitCommand(grid, this.conf);
			// An unexecutable command is reported to the user in a dialog, unlike the surround
			// actions, which only log it.
			if (!cmd.canExecute()) {
				MessageDialog.openWarning(Workbenches.getActiveShell(),
						LABEL, "No elements to transform");
				return;
			}
			this.conf.getCommandStack().execute(cmd);
		} catch (Throwable exception) {
			Logs.logError(exception, WRUIPlugin.getDefault().getBundle());
		}
	}
	
	static {
		if (DISABLED) {
			MFDebugHelper.printOutTraceLine("Restore..." + MFDebugHelper.MULTI_SPACE);
		}
	}

}
