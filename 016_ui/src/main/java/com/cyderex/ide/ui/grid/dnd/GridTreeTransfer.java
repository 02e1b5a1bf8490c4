package com.cyderex.ide.ui.grid.dnd;

import org.eclipse.gef.dnd.SimpleObjectTransfer;

/**
 * Transfer of the grid pool tree selection within the workbench: the dragged selection is held
 * by the singleton while the drag lasts.
 */
public final class GridTreeTransfer extends SimpleObjectTransfer {

	public static final GridTreeTransfer INSTANCE = new GridTreeTransfer();

	private static final String TYPE_NAME = "com.cyderex.ide.ui.grid.GridTreeTransfer"
			+ System.currentTimeMillis();

	private static final int TYPE_ID = registerType(TYPE_NAME);

	private GridTreeTransfer() {
	}

	@Override
	protected int[] getTypeIds() {
		return new int[] { TYPE_ID };
	}

	@Override
	protected String[] getTypeNames() {
		return new String[] { TYPE_NAME };
	}
}
