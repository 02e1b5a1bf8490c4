/*
 * Contract for filling a list of location parts for a page and reporting what was found through an
 * immutable Result.
 */
package com.cyderex.ide.ui.grid.grsys.views;

import com.cyderex.ide.model.IGenericPanelLike;

import java.util.List;

import org.eclipse.core.resources.IProject;

interface IGridContainerLocationPartsMakers {
	Result fillParts(final IGenericPanelLike genericPage, final IProject project, final List<AbstractGridContainerLocationPart<?>> partsHolder, final GridContainerLocationsPart locationsPart);

	final static class Result {
		private final boolean isEmpty;
		private final boolean hasMainGrid;
		public final boolean hasCustomLocations;
		public final boolean toBeShown;
		public final boolean supported;

		Result(boolean hasCustomLocations, boolean hasMainGrid, boolean toBeShown, boolean supported) {
			this.hasCustomLocations = hasCustomLocations;
			this.hasMainGrid = hasMainGrid;
			// isEmpty is derived: it is true only when there is neither a main grid nor any custom
			// location.
			this.isEmpty = !hasMainGrid && !hasCustomLocations;
			this.toBeShown = toBeShown;
			this.supported = supported;
		}

		/**
		 * Shared result with every flag false, which makes isEmpty true.
		 */
		public final static Result NONE = new Result(false, false, false, false);
	}
}
