/*
 * Base for actions that wrap the current grid selection in a new container of a fixed target type.
 * calculateEnabled clears and recomputes the cached data. It does this by dispatching on the
 * current root's grid type and the target type to one of four data factories. doRun then builds a
 * command from that cached data and executes it on the configuration's command stack, so it relies
 * on calculateEnabled having run for the current selection.
 */
package com.cyderex.ide.ui.grid.grsys.actions;

import com.google.common.base.Preconditions;
import com.cyderex.commons.eclipse.core.runtime.Logs;
import com.cyderex.commons.mf.ui.commands.AbstractOperationsCommand;
import com.cyderex.ide.core.grid.grsys.converter.GridType;
import com.cyderex.ide.core.grid.managers.GridSystem;
import com.cyderex.ide.ui.WRUIPlugin;
import com.cyderex.ide.ui.grid.grsys.commands.GrSysSurroudingCommand;
import com.cyderex.ide.ui.grid.grsys.views.GrSysViewPageConfiguration;
import com.cyderex.ide.ui.grid.views.AbstractViewPageConfiguration;

import org.eclipse.jface.viewers.ISelection;
import org.eclipse.ui.IWorkbenchPart;

abstract class SurroundingWithContainerAction extends GrSysSelectionAction {

	/**
	 * Set only by calculateEnabled; null whenever the action is disabled.
	 */
	private ISurroundingContainerData<? extends GrSysSurroudingCommand> data;
	private final GridType targetGridType;

	public SurroundingWithContainerAction(IWorkbenchPart part,
			GrSysViewPageConfiguration conf, GridType targetGridType) {
		super(part, conf);
		this.targetGridType = targetGridType;
		Preconditions.checkNotNull(targetGridType);
	}

	/**
	 * An unsupported type pair throws. That exception, like any exception from a factory, is
	 * logged and reported as null, which disables the action.
	 */
	private static ISurroundingContainerData<? extends GrSysSurroudingCommand> getData(
			GridType sourceGridType, GridType targetGridType,
			GrSysViewPageConfiguration conf, ISelection selection,
			int columnCount) {
		try {
			if (GridType.GRID == sourceGridType
					&& GridType.GRID == targetGridType) {
				return SurroundingGrid2GridData.get(conf, selection, columnCount);
			} else if (GridType.GRID == sourceGridType
					&& GridType.CELL == targetGridType) {
				return SurroundingGrid2CellData.get(conf, selection, columnCount);
			} else if (GridType.CELL == sourceGridType
					&& GridType.GRID == targetGridType) {
				return SurroundingCell2GridData.get(conf, selection, columnCount);
			} else if (GridType.CELL == sourceGridType
					&& GridType.CELL == targetGridType) {
				return SurroundingCell2CellData.get(conf, selection, columnCount);
			} else {
				throw new RuntimeException();
			}
		} catch (Throwable exception) {
			Logs.logError(exception, exception.getLocalizedMessage(),
					WRUIPlugin.getDefault().getBundle());
			return null;
		}
	}

	@Override
	protected final boolean calculateEnabled() {
		// Cleared first so that a failed or early-returning check never leaves data from an
		// earlier selection.
		this.data = null;
		GrSysViewPageConfiguration.GrSysLocationInfo grSysLocationInfo = this.conf
				.getGrSysLocationInfo();
		if (grSysLocationInfo == null || !grSysLocationInfo.isInsideGrid) {
			return false;
		}
		GridType sourceGridType = this.conf.getCurrentGridRootEditPart()
				.getGridType();
		this.data = getData(sourceGridType, this.targetGridType, this.conf,
				getSelection(), this.conf.getColumnCount());
		if (this.data != null) {
			// The casts assume every factory returns an AbstractSurroundingContainerData. The
			// checks reject data built for a type pair other than the one requested.
			Preconditions
					.checkState(((AbstractSurroundingContainerData<?>) this.data).sourceGridType == sourceGridType);
			Preconditions
					.checkState(((AbstractSurroundingContainerData<?>) this.data).targetGridType == this.targetGridType);
		}
		return this.data != null;
	}

	@Override
	public void doRun() {
		// Uses the data cached by the last calculateEnabled call rather than reading the selection
		// again.
		perform(this.data, this.conf);
	}

	private static final void perform(
			ISurroundingContainerData<? extends GrSysSurroudingCommand> data,
			AbstractViewPageConfiguration<? extends GridSystem> conf) {
		try {
			Preconditions.checkNotNull(data);
			Preconditions.checkNotNull(conf);
			AbstractOperationsCommand cmd = data.buildCommand();
			// A command that cannot execute is not pushed; the failure is logged instead. A null
			// command from buildCommand also ends in the catch below.
			Preconditions.checkState(cmd.canExecute());
			conf.getCommandStack().execute(cmd);
		} catch (Throwable exception) {
			Logs.logError(exception, exception.getLocalizedMessage(),
					WRUIPlugin.getDefault().getBundle());
		}
	}

}
