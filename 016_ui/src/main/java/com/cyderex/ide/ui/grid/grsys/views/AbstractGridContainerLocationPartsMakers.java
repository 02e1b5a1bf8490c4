/*
 * Builds the ordered list of location parts for one page, leaving part creation and visibility to
 * subclasses. fillParts first asks isSupported; when that is false the list stays empty and every
 * flag in the result is false. Otherwise each custom-location node in each group may yield a part,
 * and these are sorted by IDE position, then by name. One main-grid or hidden-message part may
 * then be inserted at the front. Finally computeToBeShown turns the collected flags into the
 * visibility flag.
 */
package com.cyderex.ide.ui.grid.grsys.views;

import com.google.common.base.Preconditions;
import com.google.common.collect.Maps;
import com.cyderex.ide.core.grid.GridHelper;
import com.cyderex.ide.model.ICustomLocationContainer;
import com.cyderex.ide.model.IGenericPanelLike;
import com.cyderex.ide.model.IGridContainer;
import com.cyderex.ide.ui.grid.grsys.editparts.GrSysCustomLocationNode;
import com.cyderex.ide.ui.grid.grsys.editparts.GrSysCustomLocationNode.GrSysCustomLocationsGroup;
import com.cyderex.model.query.layout.LocationInfo.IdePosition;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.ArrayUtils;
import org.eclipse.core.resources.IProject;

abstract class AbstractGridContainerLocationPartsMakers implements
		IGridContainerLocationPartsMakers {

	protected AbstractGridContainerLocationPartsMakers() {
	}

	protected abstract AbstractGridContainerLocationPart<?> createHiddenMessageLocationPart(
			IGenericPanelLike genericPage, GridContainerLocationsPart locationsPart,
			IProject project);// INSTANCE 0 or 1

	protected abstract AbstractGridContainerLocationPart<?> createMainGridLocationPart(
			IGridContainer gridContainer,
			GridContainerLocationsPart locationsPart, IProject project);// INSTANCE 0 or 1

	/**
	 * When this returns false, fillParts creates nothing and computeToBeShown is never called.
	 */
	protected abstract boolean isSupported(IProject project);

	protected abstract boolean computeToBeShown(boolean hasCustomLocations,
			boolean hasMainGrid, IProject project);

	/**
	 * A null return skips the node, so it neither adds a part nor sets hasCustomLocations.
	 */
	protected abstract AbstractGridContainerLocationPart<?> createCustomLocationPart(
			GrSysCustomLocationNode customLocationNode,
			GridContainerLocationsPart locationsPart, GrSysCustomLocationsGroup group, IProject project);// MANY INSTANCES

	public final Result fillParts(IGenericPanelLike genericPage,
			IProject project, List<AbstractGridContainerLocationPart<?>> parts,
			final GridContainerLocationsPart locationsPart) {
		Preconditions.checkNotNull(project);
		// The caller must pass an empty list, because this method appends to it and sorts it in
		// place.
		Preconditions.checkState(parts.isEmpty());

		boolean hasCustomLocations;
		boolean hasMainGrid;
		boolean toBeShown;
		final boolean supported;

		// Fill 'hasCustomLocations', 'hasMainGrid' and 'parts'
		hasCustomLocations = false;
		hasMainGrid = false;
		toBeShown = false;
		supported = isSupported(project);
		if (supported) {
			// Custom locations parts
			final Map<AbstractGridContainerLocationPart<?>, IdePosition> idePositionByPart;
			idePositionByPart = Maps.newHashMap();
			if (genericPage instanceof ICustomLocationContainer) {
				for (GrSysCustomLocationsGroup group : GrSysCustomLocationNode
						.groupNodes((ICustomLocationContainer) genericPage)) {
					for (GrSysCustomLocationNode node : group.nodes) {
						final AbstractGridContainerLocationPart<?> part = createCustomLocationPart(
								node, locationsPart, group, project);
						if (part == null) {
							continue;
						}
						hasCustomLocations = true;
						parts.add(part);

						if (node.idePosition != null) {
							// Parts whose node has no IDE position get no map entry and are
							// compared with a null position.
							idePositionByPart.put(part, node.idePosition);
						}
					}
				}
			}
			// Re-sorting
			Collections.<AbstractGridContainerLocationPart<?>> sort(parts,
					new Comparator<AbstractGridContainerLocationPart<?>>() {
						public int compare(AbstractGridContainerLocationPart<?> p1,
								AbstractGridContainerLocationPart<?> p2) {
							final IdePosition ide1 = idePositionByPart.get(p1);
							final IdePosition ide2 = idePositionByPart.get(p2);
							// Same position, including both null, falls back to a case-insensitive
							// name order.
							if (ide1 == ide2) {
								return p1.getName().compareToIgnoreCase(p2.getName());
							} else {
								// Positions are ordered by their index in IdePosition.values(). A
								// null position gives index -1, so unpositioned parts sort before
								// all positioned ones. For example, indices 0 and 2 give 0 - 2 =
								// -2, putting the first part ahead.
								final int i1 = ArrayUtils.indexOf(IdePosition
										.values(), ide1);
								final int i2 = ArrayUtils.indexOf(IdePosition
										.values(), ide2);
								return i1 - i2;
							}
						}
					});

			// Main grid part
			if (genericPage instanceof IGridContainer) {
				final IGridContainer gridContainer = (IGridContainer) genericPage;
				// Check that the grid container has a single grid
				if (GridHelper.getSingleGrid(gridContainer, false) != null) {
					final AbstractGridContainerLocationPart<?> part = createMainGridLocationPart(
							gridContainer, locationsPart, project);
					if (part != null) {
						hasMainGrid = true;
						// Inserted after sorting, so the main part stays at index 0 and the
						// comparator never moves it.
						parts.add(0, part); // First position !
					}
				}
			} else {
				// NOTE This part affects neither hasCustomLocations nor hasMainGrid
				final AbstractGridContainerLocationPart<?> part = createHiddenMessageLocationPart(
						genericPage, locationsPart, project);
				if (part != null) {
					parts.add(0, part); // First position !
				}
			}
			// Evaluated only after all parts are collected, so it sees the final flags.
			toBeShown = computeToBeShown(hasCustomLocations, hasMainGrid,
					project);
		}

		return new Result(hasCustomLocations, hasMainGrid, toBeShown, supported);
	}

}
