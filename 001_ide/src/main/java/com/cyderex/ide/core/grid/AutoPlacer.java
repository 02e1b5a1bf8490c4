/*
 * Turns a newly created model element into a layout placement inside the grid of the top-level
 * panel that contains the source element. placeOnGrid finds that panel and asks its current layout
 * system for a free location, which may be created and recorded in the undo and redo lists. When
 * no layout system is active it falls back to a GridHelper lookup. It then builds the matching
 * layout item for a page, a placeable view component or a module. Every path that cannot place the
 * element returns the shared EMPTY placement.
 */
package com.cyderex.ide.core.grid;

import com.cyderex.commons.internal.mf.MFElement;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.commons.mf.MFRegistry;
import com.cyderex.commons.mf.operations.IMFOperation;
import com.cyderex.ide.components.core.ComponentsProjectType;
import com.cyderex.ide.core.UnitHelper;
import com.cyderex.ide.core.WebMLElementHelper;
import com.cyderex.ide.core.WebModelHelper;
import com.cyderex.ide.core.grid.managers.ILayoutSystem;
import com.cyderex.ide.core.grid.managers.LayoutSystemManager;
import com.cyderex.ide.model.ICell;
import com.cyderex.ide.model.IGenericPanelLike;
import com.cyderex.ide.model.ILayoutItem;
import com.cyderex.ide.model.ILayoutLocation;
import com.cyderex.ide.model.IMasterContainer;
import com.cyderex.ide.model.IModule;
import com.cyderex.ide.model.IPage;
import com.cyderex.ide.model.IViewComponent;
import com.cyderex.ide.model.IViewComponents;
import com.cyderex.ide.model.IWebMLElement;
import com.cyderex.ide.model.IWebPanel;
import com.cyderex.ide.units.core.IComponentType;
import com.cyderex.ide.units.core.ITopPluginType;

import java.util.List;

public final class AutoPlacer {


	/**
	 * Shared, static, detached view-components element that serves only as a temporary parent for
	 * parentless view components while their layout item is created; it is emptied again in the
	 * finally block of placeOnGrid.
	 */
	private static final MFElement TEMP_VIEW_COMPONENTS_BAG = (MFElement) MFRegistry
			.getModelFactory("webml")
			.createElement(IViewComponents.class);

	
	/**
	 * Immutable pair of the location chosen on the grid and the layout item built for the new
	 * element; either may be null.
	 */
	public static final class LayoutPlacement {
		private final ILayoutLocation location;
		private final ILayoutItem item;
		public LayoutPlacement(ILayoutLocation location, ILayoutItem item) {
			super();
			this.location = location;
			this.item = item;
		}
		public ILayoutLocation getLocation() {
			return location;
		}
		public ILayoutItem getLayoutItem() {
			return item;
		}	
	}

	
	/**
	 * Single result with null location and null item, returned whenever no placement could be
	 * made.
	 */
	private static final LayoutPlacement EMPTY = new LayoutPlacement(null, null);

	public static final LayoutPlacement placeOnGrid(
			IMFElement newElement,
			IMFElement source, 
			List<IMFOperation> undoOperations,
			List<IMFOperation> redoOperations,
			IMFRootElement rootElement) {

		// Find top panel container, avoiding panel portlet containers and page portlet containers
		IGenericPanelLike topLevelAncestorPage = WebModelHelper.getTopLevelGenericPanelLikeIncludingContentPage(source);
		// Without a top-level panel-like ancestor there is no grid to place into.
		if (topLevelAncestorPage == null ) {
			return EMPTY;
		}

		// This is the effective layout system in place
		ILayoutSystem currentLayoutSystem = LayoutSystemManager.INSTANCE.getCurrentLayoutSystem(topLevelAncestorPage);

		ILayoutLocation location;
		// An active layout system may create a new location and append the needed operations to
		// undoOperations and redoOperations; the GridHelper fallback only looks up an existing
		// free location and records nothing.
		if (currentLayoutSystem != null) {
			location = currentLayoutSystem.getOrCreateFirstFreeLocation(
					newElement,source,topLevelAncestorPage,undoOperations,redoOperations,rootElement);
		} else {
			GridHelper helper = new GridHelper(topLevelAncestorPage);
			location = helper.getFirstFreeLocation((IWebMLElement)source);
		}

		// No free location means nothing is created, so the element is not placed.
		if (location == null) {
			return EMPTY;
		}
		
		// ILayoutLocation: create the ILayoutItem
		if (source instanceof IMasterContainer || location instanceof ICell) {
			// Pages are wrapped in a layout page whenever the source is a master container or the
			// location is a cell, whatever the kind of source.
			if (newElement instanceof IPage) {
				ILayoutItem newLayoutItem = WebMLElementHelper.createLayoutPage(
						(IPage)newElement, rootElement, source);
				return new LayoutPlacement(location, newLayoutItem);
			} else if (newElement instanceof IViewComponent && source instanceof IGenericPanelLike) {
				// A web panel source selects the WEB_OLD project type; any other panel-like source
				// selects MOBILE, and the choice is reused to build the layout component.
				ComponentsProjectType componentsProjectType = source instanceof IWebPanel ? ComponentsProjectType.WEB_OLD : ComponentsProjectType.MOBILE;
				ITopPluginType unitType = UnitHelper.getTopPluginType(newElement, componentsProjectType);
				
				// Components whose type does not allow layout placement fall through to the module
				// check below and, not being modules, end at EMPTY.
				if (unitType instanceof IComponentType && ((IComponentType)unitType).canPlaceLayoutComponent()) {
					// I create the layoutItem as a child of a temporary tree but I need to delete the
					// child just after the ILayoutItem is created otherwise I'll get a "child already
					// has a parent exception".
					ILayoutItem newLayoutItem = null;
					// Only a parentless component is attached to the temporary bag; one that
					// already has a parent is used in place.
					if (newElement.getParentElement() == null) {
						// Treat the alone page component:
						TEMP_VIEW_COMPONENTS_BAG.addChild(newElement, null);
					}
					try {
						newLayoutItem =
							WebMLElementHelper.createLayoutComponent(
								(IViewComponent)newElement,
								rootElement,
								componentsProjectType);
					} finally {
						// Runs even if creation throws, so the shared bag does not keep the
						// element and a later call can attach another one.
						TEMP_VIEW_COMPONENTS_BAG.removeChild(newElement);
					}
					return new LayoutPlacement(location, newLayoutItem);
				}
			}
			if (newElement instanceof IModule && source instanceof IGenericPanelLike ) {
				ILayoutItem newLayoutItem = WebMLElementHelper.createLayoutModule((IModule)newElement, rootElement);
				return new LayoutPlacement(location, newLayoutItem);
			}
		}
		// Reached when the source is neither a master container nor placed on a cell, or when the
		// element is of no supported kind.
		return EMPTY;
	}



}
