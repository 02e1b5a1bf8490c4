/*
 * Command that adds a named custom location to a container. The new location is built in the
 * constructor, before execution. redo adds the location as a child of the container, and undo
 * deletes it. Each step ends the operation session and then selects a grid outline: the new
 * location's core cell after redo, the container after undo.
 */
package com.cyderex.ide.ui.grid.grsys.commands;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.cyderex.commons.eclipse.core.runtime.Logs;
import com.cyderex.commons.mf.ui.commands.AbstractMFCommand;
import com.cyderex.ide.core.grid.GridHelper;
import com.cyderex.ide.core.grid.grsys.converter.GridSystemFixerHelper;
import com.cyderex.ide.core.grid.grsys.converter.GridType;
import com.cyderex.ide.model.ICell;
import com.cyderex.ide.model.ICustomLocation;
import com.cyderex.ide.model.ICustomLocationContainer;
import com.cyderex.ide.model.IGrid;
import com.cyderex.ide.ui.WRUIPlugin;
import com.cyderex.ide.ui.grid.views.LayoutViewerEditorPart;
import com.cyderex.ide.ui.viewers.WebMLElementLabelProvider;

public final class AddCustomLocationCommand extends AbstractMFCommand {

	private final ICustomLocationContainer page;
	private final ICustomLocation newLocation;
	private final ICell coreCell;

	private final LayoutViewerEditorPart fLayoutViewerEditorPart;

	public AddCustomLocationCommand(ICustomLocationContainer page,
			String name, LayoutViewerEditorPart layoutViewerEditorPart) {
		super(page);
		this.page = page;
		Preconditions.checkNotNull(page);
		// The name must be non-null and non-empty, otherwise IllegalArgumentException.
		Preconditions.checkArgument(!Strings.isNullOrEmpty(name));
		this.fLayoutViewerEditorPart = layoutViewerEditorPart;
		Preconditions.checkNotNull(this.fLayoutViewerEditorPart);

		this.newLocation = GridSystemFixerHelper.createNewCustomLocation(name,
				page);

		// The core cell comes from the new location's single grid and is the outline that redo
		// selects.
		IGrid grid = GridHelper.getSingleGrid(this.newLocation);
		this.coreCell = GridType.getCoreCell(grid);

		setLabel("Add "
				+ WebMLElementLabelProvider.getGenericText(ICustomLocation.class)
				+ " " + WebMLElementLabelProvider.INSTANCE.getText(newLocation));
	}

	@Override
	public final void execute() {
		// Executing is the same as redoing, so the first run and later redos share one path.
		redo();
	}

	@Override
	public final void undo() {
		delete(newLocation);
		endOperationSession();

		try {
			// Selection failures are logged and swallowed, so the delete stays in effect.
			SpecialPagePartsHelper.selectGridOutline(page,
					fLayoutViewerEditorPart);
		} catch (Throwable exception) {
			Logs.logError(exception, exception.getLocalizedMessage(),
					WRUIPlugin.getDefault().getBundle());
		}
	}

	@Override
	public final void redo() {
		addChild(newLocation, page, null);
		endOperationSession();

		try {
			// As in undo, a failed selection is only logged and the added location is kept.
			SpecialPagePartsHelper.selectGridOutline(coreCell,
					fLayoutViewerEditorPart);
		} catch (Throwable exception) {
			Logs.logError(exception, exception.getLocalizedMessage(),
					WRUIPlugin.getDefault().getBundle());
		}
	}
}
