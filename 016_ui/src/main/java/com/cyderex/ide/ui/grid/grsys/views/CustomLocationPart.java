/*
 * Concrete location part for custom locations that are placed somewhere: locally, only in the
 * master page, or only in the toolbar. The owner-group type selects the behaviour. Locally placed
 * parts accept key input and commands and jump to the selection on mouse-down. Master-page parts
 * jump to the master container's location. Toolbar parts ignore right-clicks and select the grid
 * outline on left-click. Errors from these actions are logged, not thrown.
 */
package com.cyderex.ide.ui.grid.grsys.views;

import com.google.common.base.Preconditions;
import com.cyderex.commons.eclipse.core.runtime.Logs;
import com.cyderex.ide.core.WebModelHelper;
import com.cyderex.ide.core.grid.GridHelper;
import com.cyderex.ide.core.grid.grsys.converter.GridType;
import com.cyderex.ide.core.grid.managers.GridSystem;
import com.cyderex.ide.core.grid.managers.LayoutSystemManager;
import com.cyderex.ide.model.ICell;
import com.cyderex.ide.model.ICustomLocation;
import com.cyderex.ide.model.IGenericPanelLike;
import com.cyderex.ide.model.IGrid;
import com.cyderex.ide.model.IGridContainer;
import com.cyderex.ide.model.IMasterContainer;
import com.cyderex.ide.model.IToolbar;
import com.cyderex.ide.ui.WRUIPlugin;
import com.cyderex.ide.ui.grid.grsys.commands.SpecialPagePartsHelper;
import com.cyderex.ide.ui.grid.grsys.editparts.GrSysCustomLocationNode;
import com.cyderex.ide.ui.grid.grsys.editparts.GrSysCustomLocationNode.GrSysCustomLocationsGroup.Type;

import java.util.Collection;

import org.eclipse.gef.GraphicalEditPart;
import org.eclipse.gef.commands.Command;
import org.eclipse.swt.graphics.Image;

final class CustomLocationPart extends AbstractCustomLocationPart {

	CustomLocationPart(GrSysCustomLocationNode customLocationNode,
			GridContainerLocationsPart locationsPart) {
		super(customLocationNode, locationsPart);
		// Unplaced locations are rejected here, which leaves exactly three group types for the
		// branches below.
		Preconditions.checkArgument(Type.NOT_PLACED != fOwnerGroupType);
	}

	@Override
	protected boolean isEnabledKeyDownListener() {
		return (Type.PLACED_LOCALLY == fOwnerGroupType);
	}

	@Override
	public Command createCommand(Collection<GraphicalEditPart> selectedParts, IGridContainer gridContainer) {
		// Only locally placed locations produce commands; inherited ones return null so nothing
		// edits them from this page.
		if (Type.PLACED_LOCALLY != fOwnerGroupType) {
			return null;
		}
		return super.createCommand(selectedParts, gridContainer);
	}

	@Override
	public ICell getElementToSelect() {
		// Selects the core cell of the wrapped location's single grid, or nothing when the grid is
		// absent or not single.
		IGrid grid = GridHelper.getSingleGrid(fCustomLocationNode.getWrappingCustomLocation(), false);
		if (grid != null) {
			return GridType.getCoreCell(grid);
		}
		return null;
	}

	@Override
	protected void performMouseDown(boolean right) {
		// Right-click on a toolbar-inherited location is swallowed before any base handling runs.
		if (Type.PLACED_ONLY_IN_TOOLBAR == fOwnerGroupType && right) {
			return;
		}
		super.performMouseDown(right);
	}

	@Override
	protected void doPerformMouseDown(ICell newCoreCell) {
		try {
			if (Type.PLACED_ONLY_IN_MASTER_PAGE == fOwnerGroupType) {
				SpecialPagePartsHelper
						.jumpToCustomLocationOfMasterContainer(
								getOwnerPage(),
								fCustomLocationNode
										.getWrappingCustomLocation(),
								fLocationsPart.conf.getGraphEditor()
										.getMultiEditor());
			} else if (Type.PLACED_LOCALLY == fOwnerGroupType) {
				performSelectionWithJumping();
			} else if (Type.PLACED_ONLY_IN_TOOLBAR == fOwnerGroupType) {
				performSelectionWithTempPropertyPanel(newCoreCell,
						getOwnerPage(),
						fCustomLocationNode.getWrappingCustomLocation());
			} else {
				// Not reachable for an instance that passed the constructor check; if it were, the
				// exception would be caught and logged just below.
				throw new RuntimeException("Unexpected type "
						+ fOwnerGroupType);
			}
		} catch (Throwable t) {
			Logs.logError(t, t.getLocalizedMessage(), WRUIPlugin.getDefault()
					.getBundle());
		}
	}

	private void performSelectionWithTempPropertyPanel(ICell newCoreCell,
			IGenericPanelLike genericPanelLike,
			ICustomLocation customLocation) {
		// Without a resolved cell there is nothing to outline, so the click does nothing.
		if (newCoreCell != null) {
			try {
				SpecialPagePartsHelper.selectGridOutline(newCoreCell, fLocationsPart.conf.layoutViewerEditorPart);
			} catch (Throwable t) {
				Logs.logError(t, t.getLocalizedMessage(), WRUIPlugin
						.getDefault().getBundle());
			}
		}
	}

	@Override
	protected Image createImage() {
		IGrid grid = getGrid();
		if (grid != null) {
			IGenericPanelLike page = WebModelHelper.getTopLevelGenericPanelLike(grid);
			if (page instanceof IMasterContainer || page instanceof IToolbar) {
				// For grids whose top-level page is a master container or toolbar, the default
				// grid image is used unless that page's current layout system is a GridSystem.
				if (!(LayoutSystemManager.INSTANCE.getCurrentLayoutSystem(page) instanceof GridSystem)) {
					return DEFAULT_GRID_IMAGE;
				}
			}
		}
		return super.createImage();
	}

}
