/*
 * Location part that stands for a page rather than a grid. It keeps only the owning page, and
 * returns null for its position, element to select, grid container and status. Its name and
 * tooltip are empty, and it ignores key and mouse presses.
 */
package com.cyderex.ide.ui.grid.grsys.views;

import com.google.common.base.Preconditions;
import com.cyderex.ide.model.IGenericPanelLike;
import com.cyderex.ide.model.IGridContainer;
import com.cyderex.ide.ui.viewers.WebMLElementLabelProvider;
import com.cyderex.model.query.layout.LocationInfo;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Composite;

final class HiddenMessageLocationPart extends AbstractMainContainerLocationPart<IGenericPanelLike> {
	private final IGenericPanelLike fGenericPage;

	HiddenMessageLocationPart(IGenericPanelLike genericPage, GridContainerLocationsPart locationsPart) {
		super(locationsPart);
		// The page is required; a null argument throws NullPointerException here.
		fGenericPage = Preconditions.checkNotNull(genericPage);
	}

	@Override
	protected void applyGridDataToControlPanel(Composite controlPanel, boolean vertical) {
		// Horizontal layouts keep the base class sizing. Vertical ones give the control panel no
		// extra space and a height hint of 0, so it takes no height of its own.
		if (!vertical) {
			super.applyGridDataToControlPanel(controlPanel, vertical);
			return;
		} else {
			GridDataFactory.fillDefaults().grab(false, false).hint(SWT.DEFAULT, 0).applyTo(controlPanel);
		}
	}

	@Override
	protected boolean isEnabledKeyDownListener() {
		return false;
	}

	@Override
	protected boolean isEnabledMouseDownListener() {
		return false;
	}

	@Override
	public final LocationInfo.IdePosition getIdePosition() {
		return null;
	}
	
	@Override
	public IGenericPanelLike getElementToSelect() {
		return null;
	}

	@Override
	public IGenericPanelLike getOwnerPage() {
		return fGenericPage;
	}

	@Override
	public IGridContainer getGridContainer() {
		return null;
	}

	@Override
	protected String getName() {
		return "";
	}

	@Override
	protected Image getIcon() {
		return WebMLElementLabelProvider.INSTANCE.getImage(getElementToSelect());
	}

	@Override
	protected String getToolTipText() {
		// The tooltip follows the name, so it is empty as well.
		return getName();
	}

	@Override
	protected IStatus getStatus() {
		return null;
	}

	@Override
	protected void doDispose() {
	}
}
