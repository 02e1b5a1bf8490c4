/*
 * Decides which location parts a grid container gets. Every factory method returns null unless the
 * project has the "com.cyderex.ide.MobileNature" nature, while computeToBeShown and isSupported
 * return true for any arguments.
 */
package com.cyderex.ide.ui.grid.grsys.views;

import com.cyderex.commons.eclipse.core.resources.ProjectNatures;
import com.cyderex.ide.model.IGenericPanelLike;
import com.cyderex.ide.model.IGridContainer;
import com.cyderex.ide.ui.grid.grsys.editparts.GrSysCustomLocationNode;

import org.eclipse.core.resources.IProject;

public class GraphGridContainerLocationPartsMakers extends AbstractGridContainerLocationPartsMakers {
	@Override
	protected boolean computeToBeShown(boolean hasCustomLocations, boolean hasMainGrid, IProject project) {
		return true;
	}

	@Override
	protected AbstractGridContainerLocationPart<?> createMainGridLocationPart(IGridContainer gridContainer, GridContainerLocationsPart locationsPart, IProject project) {
		// The nature check is repeated in each factory method, so a project without the nature
		// gets no main grid part, no hidden message part and no custom location part.
		if (!ProjectNatures.hasNature(project, "com.cyderex.ide.MobileNature")) {
			return null;
		}
		return new MainGridLocationPart(gridContainer, locationsPart);
	}

	@Override
	protected AbstractGridContainerLocationPart<?> createHiddenMessageLocationPart(IGenericPanelLike genericPage, GridContainerLocationsPart locationsPart, IProject project) {
		if (!ProjectNatures.hasNature(project, "com.cyderex.ide.MobileNature")) {
			return null;
		}
		return new HiddenMessageLocationPart(genericPage, locationsPart);
	}

	@Override
	protected AbstractGridContainerLocationPart<?> createCustomLocationPart(GrSysCustomLocationNode node, GridContainerLocationsPart locationsPart,
			GrSysCustomLocationNode.GrSysCustomLocationsGroup group, IProject project) {
		if (!ProjectNatures.hasNature(project, "com.cyderex.ide.MobileNature")) {
			return null;
		}
		final AbstractGridContainerLocationPart<?> res;
		// Nodes from a NOT_PLACED group get a FooCustomLocationPart; every other group type gets a
		// CustomLocationPart.
		if (GrSysCustomLocationNode.GrSysCustomLocationsGroup.Type.NOT_PLACED == group.type) {
			res = new FooCustomLocationPart(node, locationsPart);
		} else {
			res = new CustomLocationPart(node, locationsPart);
		}
		return res;
	}

	@Override
	protected boolean isSupported(IProject project) {
		return true;
	}
}
