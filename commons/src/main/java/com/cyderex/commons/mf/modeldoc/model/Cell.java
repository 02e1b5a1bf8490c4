package com.cyderex.commons.mf.modeldoc.model;

import com.cyderex.commons.mf.modeldoc.IModelDocContext;

/**
 * A cell of a card row, in the column of its key.
 */
public abstract class Cell extends AbstractContainer {

	private final String columnKey;
	private boolean masterCell;

	protected Cell(String columnKey, String className, IModelDocContext modelDocContext) {
		super(className, modelDocContext);
		this.columnKey = columnKey;
	}

	public final String getColumnKey() {
		return columnKey;
	}

	/** Whether the cell is the first of its row (the one naming the row's element). */
	public final boolean isMasterCell() {
		return masterCell;
	}

	final void setMasterCell(boolean masterCell) {
		this.masterCell = masterCell;
	}
}
