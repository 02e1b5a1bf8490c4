/*
 * Supplies the location parts for grid containers in projects without the mobile nature. Each
 * custom location node gets a part chosen by its group's type, and the main grid gets one part. No
 * hidden-message part is built, and whether the parts show depends only on whether custom
 * locations exist.
 */
package com.cyderex.ide.ui.grid.grsys.views;

import com.cyderex.commons.eclipse.core.resources.ProjectNatures;
import com.cyderex.ide.model.IGenericPanelLike;
import com.cyderex.ide.model.IGridContainer;
import com.cyderex.ide.ui.grid.grsys.editparts.GrSysCustomLocationNode;

import javax.annotation.Nonnull;

import org.eclipse.core.resources.IProject;

public class WebFullGridContainerLocationPartsMakers extends AbstractGridContainerLocationPartsMakers {

	@Override
	protected boolean isSupported(@Nonnull IProject project) {
		return !ProjectNatures.hasNature(project, "com.cyderex.ide.MobileNature");
	}

	@Override
	protected AbstractGridContainerLocationPart<?> createCustomLocationPart(
			GrSysCustomLocationNode node, GridContainerLocationsPart locationsPart,
			GrSysCustomLocationNode.GrSysCustomLocationsGroup group, IProject project) {
		// Nodes in a NOT_PLACED group get a FooCustomLocationPart; any other group type falls
		// through to a CustomLocationPart, and the project is not consulted.
		if (GrSysCustomLocationNode.GrSysCustomLocationsGroup.Type.NOT_PLACED == group.type) {
			return new FooCustomLocationPart(node, locationsPart);
		}
		return new CustomLocationPart(node, locationsPart);
	}

	@Override
	protected boolean computeToBeShown(boolean hasCustomLocations,
			boolean hasMainGrid, IProject project) {
		// Shown only if there are custom locations
		return hasCustomLocations;
	}

	@Override
	protected AbstractGridContainerLocationPart<?> createMainGridLocationPart(
			IGridContainer gridContainer, GridContainerLocationsPart locationsPart,
			IProject project) {
		return new MainGridLocationPart(gridContainer, locationsPart);
	}

	@Override
	protected AbstractGridContainerLocationPart<?> createHiddenMessageLocationPart(
			IGenericPanelLike genericPage, GridContainerLocationsPart locationsPart,
			IProject project) {
		// No hidden-message part is made for any page, whatever the project.
		return null;
	}

}
