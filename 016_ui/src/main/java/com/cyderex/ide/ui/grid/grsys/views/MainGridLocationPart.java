/*
 * Location part for a page's main grid. The grid container is also the owning page, and the
 * element to select is its grid. Name and icon come from the standard label provider, and only
 * mouse presses are handled.
 */
package com.cyderex.ide.ui.grid.grsys.views;

import com.google.common.base.Preconditions;
import com.cyderex.ide.model.IGenericPanelLike;
import com.cyderex.ide.model.IGrid;
import com.cyderex.ide.model.IGridContainer;
import com.cyderex.ide.ui.viewers.WebMLElementLabelProvider;
import com.cyderex.model.query.layout.LocationInfo;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.swt.graphics.Image;

final class MainGridLocationPart extends AbstractMainContainerLocationPart<IGrid> {
	private final IGridContainer fGridContainer;

	MainGridLocationPart(IGridContainer gridContainer, GridContainerLocationsPart locationsPart) {
		super(locationsPart);
		this.fGridContainer = gridContainer;
		// These checks run after the field is set. The container must be non-null and must also be
		// a page, which makes the cast in getOwnerPage valid, and it must already yield a grid.
		Preconditions.checkNotNull(gridContainer);
		Preconditions.checkArgument(gridContainer instanceof IGenericPanelLike);
		Preconditions.checkNotNull(getGrid());
	}

	@Override
	public final LocationInfo.IdePosition getIdePosition() {
		// No IDE position is reported for the main grid.
		return null;
	}

	@Override
	protected boolean isEnabledKeyDownListener() {
		return false;
	}
	
	@Override
	protected boolean isEnabledMouseDownListener() {
		return true;
	}

	@Override
	public IGenericPanelLike getOwnerPage() {
		return (IGenericPanelLike) fGridContainer;
	}

	@Override
	public IGridContainer getGridContainer() {
		return fGridContainer;
	}

	@Override
	protected String getName() {
		return WebMLElementLabelProvider.INSTANCE.getText(getElementToSelect());
	}

	@Override
	protected Image getIcon() {
		return WebMLElementLabelProvider.INSTANCE.getImage(getElementToSelect());
	}

	@Override
	protected String getToolTipText() {
		return "Main grid of current page";
	}

	@Override
	protected IStatus getStatus() {
		return null;
	}

	@Override
	protected void doDispose() {
	}
	
	@Override
	public IGrid getElementToSelect() {
		return getGrid();
	}
}
