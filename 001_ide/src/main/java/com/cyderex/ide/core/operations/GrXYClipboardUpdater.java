/*
 * Adjusts the X or Y coordinate of a newly created or pasted diagram element. The coordinate
 * arrives as a numeric string, and the offset depends on the element's type, the type of its
 * target parent, and whether the element is being pasted. The element type picks one strategy
 * object from a fixed table. The strategy shifts a mutable Point in place, and each public method
 * reads back the one coordinate it asked for. X and Y are handled by separate calls that each seed
 * only their own coordinate; this works because no strategy reads one coordinate when computing
 * the other. All offsets are built from a grid spacing of 5 and the inset constants declared at
 * the end of the class.
 */
package com.cyderex.ide.core.operations;

import com.cyderex.commons.mf.IBag;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.ide.model.IAction;
import com.cyderex.ide.model.IActionDefinition;
import com.cyderex.ide.model.IAlternative;
import com.cyderex.ide.model.IAppView;
import com.cyderex.ide.model.IArea;
import com.cyderex.ide.model.IDomainClass;
import com.cyderex.ide.model.IDomainModel;
import com.cyderex.ide.model.IGenericModuleDefinitionReference;
import com.cyderex.ide.model.IGenericPanelLike;
import com.cyderex.ide.model.IGenericSystemEvent;
import com.cyderex.ide.model.IJob;
import com.cyderex.ide.model.ILandingEvent;
import com.cyderex.ide.model.IMasterContainer;
import com.cyderex.ide.model.IModule;
import com.cyderex.ide.model.IOperationContainer;
import com.cyderex.ide.model.IPackage;
import com.cyderex.ide.model.IPage;
import com.cyderex.ide.model.IPanel;
import com.cyderex.ide.model.IPluginComponent;
import com.cyderex.ide.model.IScreen;
import com.cyderex.ide.model.IScreenSet;
import com.cyderex.ide.model.IServicePort;
import com.cyderex.ide.model.IServiceView;
import com.cyderex.ide.model.ISiteView;
import com.cyderex.ide.model.IToolbar;
import com.cyderex.ide.model.IViewComponentContainer;

public final class GrXYClipboardUpdater {

	private GrXYClipboardUpdater() {
	}

	/**
	 * Returns the adjusted X for newElem as a string. Element types without a strategy get value
	 * back untouched, even if it is not a number; otherwise value must parse as an int or
	 * NumberFormatException is thrown. When hasCursorLocation is false no offset is applied, but
	 * the result is still reformatted, so "007" comes back as "7".
	 */
	public static String updateNewGrX(final String value, final IMFElement newElem, IMFElement targetElem, boolean pastingMode, boolean hasCursorLocation) {
		InternalUpdater internalUpdater = getInternalUpdater(newElem);
		if (internalUpdater == null) {
			return value;
		}
		
		// An IBag target is replaced by its parent element, so the strategies test the type of the
		// container holding the bag rather than the bag itself.
		if (targetElem instanceof IBag) {
			targetElem = targetElem.getParentElement();
		}

		// Y is seeded with 0 and dropped on return; every clamp in the strategies works per
		// coordinate, so it cannot influence X.
		Point location = new Point(Integer.parseInt(value), 0);
		if (hasCursorLocation) {
			internalUpdater.update(location, newElem, targetElem, pastingMode);
		}
		return Integer.toString(location.x);
	}
	
	/**
	 * Same as updateNewGrX for the Y coordinate, with the same null-strategy, parsing and IBag
	 * rules; X is seeded with 0 and discarded.
	 */
	public static String updateNewGrY(final String value, final IMFElement newElem, IMFElement targetElem, boolean pastingMode, boolean hasCursorLocation) {
		InternalUpdater internalUpdater = getInternalUpdater(newElem);
		if (internalUpdater == null) {
			return value;
		}
		if (targetElem instanceof IBag) {
			targetElem = targetElem.getParentElement();
		}

		Point location = new Point(0, Integer.parseInt(value));
		if (hasCursorLocation) {
			internalUpdater.update(location, newElem, targetElem, pastingMode);
		}
		return Integer.toString(location.y);
	}

	/**
	 * Acts only when pasting. Into an IDomainModel both coordinates move by 25. Into an IPackage,
	 * X drops by 20 - 5 = 15 and Y by 45 - 10 = 35, so a paste at (100, 100) lands at (85, 65).
	 * Any other parent leaves the location as is.
	 */
	private static final InternalUpdater PACKAGE_UPDATER = new InternalUpdater() {
		
		@Override
		public void update(Point location, IMFElement element, IMFElement parent, boolean pastingMode) {
			if (!pastingMode) return;
			if (parent instanceof IDomainModel) {
				// domain move
				location.x += InternalWebMLFigureConstants.GRID_SPACING * 5;
				location.y += InternalWebMLFigureConstants.GRID_SPACING * 5;
			} else if (parent instanceof IPackage) {
				location.x -= InternalViewComponentFigure.TITLE_HEIGHT - InternalWebMLFigureConstants.GRID_SPACING;
				location.y -= InternalPanelFigure.TOP_INSETS - InternalWebMLFigureConstants.GRID_SPACING * 2;
			}
		}
	};
	
	/**
	 * Applies the same offsets as PACKAGE_UPDATER, here to domain classes.
	 */
	private static final InternalUpdater DOMAIN_CLASS_UPDATER = new InternalUpdater() {
		
		@Override
		public void update(Point location, IMFElement element, IMFElement parent, boolean pastingMode) {
			if (!pastingMode) return;
			if (parent instanceof IDomainModel) {
				// domain move
				location.x += InternalWebMLFigureConstants.GRID_SPACING * 5;
				location.y += InternalWebMLFigureConstants.GRID_SPACING * 5;
			} else if (parent instanceof IPackage) {
				location.x -= InternalViewComponentFigure.TITLE_HEIGHT - InternalWebMLFigureConstants.GRID_SPACING;
				location.y -= InternalPanelFigure.TOP_INSETS - InternalWebMLFigureConstants.GRID_SPACING * 2;
			}
		}
	};
	
	/**
	 * Acts only when pasting. Directly under an app, site or service view the element moves by 15
	 * on both axes. Under any other parent X drops by TOP_INSETS (45) and Y by 45 - 5 = 40, so
	 * (100, 100) becomes (55, 60).
	 */
	private static final InternalUpdater ACTION_UPDATER = new InternalUpdater() {
		
		@Override
		public void update(Point location, IMFElement element, IMFElement parent, boolean pastingMode) {
			if (!pastingMode) return;
			if ((parent instanceof IAppView) || (parent instanceof ISiteView) || (parent instanceof IServiceView)) {
				location.x += InternalWebMLFigureConstants.GRID_SPACING * 3;
				location.y += InternalWebMLFigureConstants.GRID_SPACING * 3;
			} else {
				location.x -= InternalPanelFigure.TOP_INSETS;
				location.y -= InternalPanelFigure.TOP_INSETS - InternalWebMLFigureConstants.GRID_SPACING;
			}
		}
	};
	
	/**
	 * The type checks are independent ifs, so a parent matching more than one of them receives
	 * every matching shift in turn before the final panel-like clamp.
	 */
	private static final InternalUpdater PLUGIN_COMPONENT_UPDATER = new InternalUpdater() {
		
		@Override
		public void update(Point location, IMFElement element, IMFElement parent, boolean pastingMode) {
			// Page, screen and toolbar parents remove the panel insets: 25 on X and 45 on Y.
			if (parent instanceof IPage || parent instanceof IScreen || parent instanceof IToolbar) {
				location.x -= InternalPanelFigure.LEFT_INSETS;
				location.y -= InternalPanelFigure.TOP_INSETS;
			}

			if (parent instanceof IViewComponentContainer) {
				location.x -= InternalWebGridableContainerFigure.DEAD_ZONE_INSETS_LEFT;
				location.y -= InternalWebGridableContainerFigure.DEAD_ZONE_INSETS_TOP;
			}
			// Operation containers remove the grid dead zone (10, 15). When pasting, an action
			// definition then adds (5, 25), while other containers lose a further 15 on X and 45 -
			// 20 + 5 = 30 on Y.
			if (parent instanceof IOperationContainer) {

				location.x -= InternalWebGridableContainerFigure.DEAD_ZONE_INSETS_LEFT;
				location.y -= InternalWebGridableContainerFigure.DEAD_ZONE_INSETS_TOP;
				
				if (pastingMode) {
					if (parent instanceof IActionDefinition) {
						location.x += InternalWebMLFigureConstants.GRID_SPACING * 1;
						location.y += InternalWebMLFigureConstants.GRID_SPACING * 5;
					} else {
						location.x -= InternalPanelFigure.TITLE_HEIGHT - InternalWebMLFigureConstants.GRID_SPACING;
						location.y -= InternalPanelFigure.TOP_INSETS - InternalPanelFigure.TITLE_HEIGHT + InternalWebMLFigureConstants.GRID_SPACING;
					}
				}

			}
			
			// Negative results are raised to zero only for panel-like parents; under other parents
			// a coordinate can stay negative.
			if (parent instanceof IGenericPanelLike) {
				location.x = Math.max(0, location.x);
				location.y = Math.max(0, location.y);
			}
			
		}
	};
	
	/**
	 * Removes the dead zone and, when pasting, adds 25 to each axis. The net move is (+15, +10) on
	 * paste and (-10, -15) otherwise, and the parent type is never consulted.
	 */
	private static final InternalUpdater JOB_SERVICE_PORT_UPDATER = new InternalUpdater() {
		
		@Override
		public void update(Point location, IMFElement element, IMFElement parent, boolean pastingMode) {
			location.x -= InternalWebGridableContainerFigure.DEAD_ZONE_INSETS_LEFT;
			location.y -= InternalWebGridableContainerFigure.DEAD_ZONE_INSETS_TOP;
			if (pastingMode) {
				location.x += InternalWebMLFigureConstants.GRID_SPACING * 5;
				location.y += InternalWebMLFigureConstants.GRID_SPACING * 5;
			}
		}
	};
	
	/**
	 * Moves X left by 8 grid steps (40) in every case. Y, the parent and the pasting flag are
	 * ignored, so updateNewGrY only reformats its input for these elements.
	 */
	private static final InternalUpdater LANDING_EVENT_UPDATER = new InternalUpdater() {
		
		@Override
		public void update(Point location, IMFElement element, IMFElement parent, boolean pastingMode) {
			location.x -= InternalWebMLFigureConstants.GRID_SPACING * 8;
		}
	};
	
	private static final InternalUpdater GENERIC_SYSTEM_EVENT_UPDATER = new InternalUpdater() {
		
		@Override
		public void update(Point location, IMFElement element, IMFElement parent, boolean pastingMode) {
			location.x -= InternalWebMLFigureConstants.GRID_SPACING * 8;
		}
	};
	
	/**
	 * Removes the dead zone; inside an IPanel it also removes the panel insets with a floor of
	 * zero. For example, (30, 50) becomes (20, 35) and then (0, 0).
	 */
	private static final InternalUpdater ALTERNATIVE_UPDATER = new InternalUpdater() {
		
		@Override
		public void update(Point location, IMFElement element, IMFElement parent, boolean pastingMode) {
			location.x -= InternalWebGridableContainerFigure.DEAD_ZONE_INSETS_LEFT;
			location.y -= InternalWebGridableContainerFigure.DEAD_ZONE_INSETS_TOP;
			if (parent instanceof IPanel) {
				location.x = Math.max(0, location.x - InternalPanelFigure.LEFT_INSETS);
				location.y = Math.max(0, location.y - InternalPanelFigure.TOP_INSETS);
			} 
			
			// When pasting into an IMasterContainer, X drops by 4 grid steps (20) and Y by 45 - 20
			// + 5 = 30.
			if (pastingMode) {
				if (parent instanceof IMasterContainer) {
					location.x -= InternalWebMLFigureConstants.GRID_SPACING * 4;
					location.y -= InternalPanelFigure.TOP_INSETS - InternalPanelFigure.TITLE_HEIGHT + InternalWebMLFigureConstants.GRID_SPACING;
				}
			}

		}
	};
	
	/**
	 * Removes the dead zone. When pasting, an IAppView parent adds 25 to each axis, while any
	 * other parent subtracts 15 from X and 30 from Y. Only an IScreenSet parent has the result
	 * floored at zero.
	 */
	private static final InternalUpdater SCREEN_SET_UPDATER = new InternalUpdater() {
		
		@Override
		public void update(Point location, IMFElement element, IMFElement parent, boolean pastingMode) {
			location.x -= InternalWebGridableContainerFigure.DEAD_ZONE_INSETS_LEFT;
			location.y -= InternalWebGridableContainerFigure.DEAD_ZONE_INSETS_TOP;
			if (pastingMode) {
				if (parent instanceof IAppView) {
					location.x += InternalWebMLFigureConstants.GRID_SPACING * 5;
					location.y += InternalWebMLFigureConstants.GRID_SPACING * 5;
				} else {
					location.x -= InternalPanelFigure.TITLE_HEIGHT - InternalWebMLFigureConstants.GRID_SPACING;
					location.y -= InternalPanelFigure.TOP_INSETS - InternalPanelFigure.TITLE_HEIGHT + InternalWebMLFigureConstants.GRID_SPACING;
				}
			}

			if (parent instanceof IScreenSet) {
				location.x = Math.max(0, location.x);
				location.y = Math.max(0, location.y);
			}

		}
	};
	
	/**
	 * Removes the dead zone. When pasting into an IArea it subtracts a further (15, 30); into any
	 * other parent it subtracts a second dead-zone width of 10 from X only. An IArea parent then
	 * floors both values at zero: (40, 40) pasted into an area gives (30, 25), then (15, -5), then
	 * (15, 0).
	 */
	private static final InternalUpdater AREA_UPDATER = new InternalUpdater() {
		
		@Override
		public void update(Point location, IMFElement element, IMFElement parent, boolean pastingMode) {
			location.x -= InternalWebGridableContainerFigure.DEAD_ZONE_INSETS_LEFT;
			location.y -= InternalWebGridableContainerFigure.DEAD_ZONE_INSETS_TOP;

			if (pastingMode) {
				if (parent instanceof IArea) {
					location.x -= InternalPanelFigure.TITLE_HEIGHT - InternalWebMLFigureConstants.GRID_SPACING;
					location.y -= InternalPanelFigure.TOP_INSETS - InternalPanelFigure.TITLE_HEIGHT + InternalWebMLFigureConstants.GRID_SPACING;
				} else {
					location.x -= InternalWebGridableContainerFigure.DEAD_ZONE_INSETS_LEFT;
					location.y -= 0;
				}
			}

			if (parent instanceof IArea) {
				location.x = Math.max(0, location.x);
				location.y = Math.max(0, location.y);
			}
		}
	};
	
	/**
	 * Matches AREA_UPDATER except that a paste into a non-area parent moves X right by 25 instead
	 * of left by 10.
	 */
	private static final InternalUpdater MASTER_CONTAINER_UPDATER = new InternalUpdater() {
		
		@Override
		public void update(Point location, IMFElement element, IMFElement parent, boolean pastingMode) {
			location.x -= InternalWebGridableContainerFigure.DEAD_ZONE_INSETS_LEFT;
			location.y -= InternalWebGridableContainerFigure.DEAD_ZONE_INSETS_TOP;

			if (pastingMode) {
				if (parent instanceof IArea) {
					location.x -= InternalPanelFigure.TITLE_HEIGHT - InternalWebMLFigureConstants.GRID_SPACING;
					location.y -= InternalPanelFigure.TOP_INSETS - InternalPanelFigure.TITLE_HEIGHT + InternalWebMLFigureConstants.GRID_SPACING;
				} else {
					location.x += InternalWebMLFigureConstants.GRID_SPACING * 5;
					location.y -= 0;
				}
			}

			if (parent instanceof IArea) {
				location.x = Math.max(0, location.x);
				location.y = Math.max(0, location.y);
			}
		}
	};
	
	/**
	 * Shared by pages and screens. After the dead zone is removed, an IPage parent also removes
	 * the panel insets. The paste shift is then chosen by testing the parent for area, alternative
	 * and master container in that order, with the first match winning.
	 */
	private static final InternalUpdater PANEL_UPDATER = new InternalUpdater() {
		
		@Override
		public void update(Point location, IMFElement element, IMFElement parent, boolean pastingMode) {
			location.x -= InternalWebGridableContainerFigure.DEAD_ZONE_INSETS_LEFT;
			location.y -= InternalWebGridableContainerFigure.DEAD_ZONE_INSETS_TOP;
			
			if (parent instanceof IPage) {
				location.x -= InternalPanelFigure.LEFT_INSETS;
				location.y -= InternalPanelFigure.TOP_INSETS;
			}

			// A page pasted into an IArea at (100, 100) becomes (90, 85) after the dead zone and
			// (75, 55) after the paste shift.
			if (pastingMode) {
				if (parent instanceof IArea) {
					location.x -= InternalPanelFigure.TITLE_HEIGHT - InternalWebMLFigureConstants.GRID_SPACING;
					location.y -= InternalPanelFigure.TOP_INSETS - InternalPanelFigure.TITLE_HEIGHT + InternalWebMLFigureConstants.GRID_SPACING;
				} else if (parent instanceof IAlternative) {
					location.x -= InternalWebMLFigureConstants.GRID_SPACING * 4;
					location.y -= InternalPanelFigure.TOP_INSETS - InternalPanelFigure.TITLE_HEIGHT + InternalWebMLFigureConstants.GRID_SPACING;
				} else if (parent instanceof IMasterContainer) {
					location.x -= InternalWebMLFigureConstants.GRID_SPACING * 4;
					location.y -= InternalPanelFigure.TOP_INSETS - InternalPanelFigure.TITLE_HEIGHT + InternalWebMLFigureConstants.GRID_SPACING;
				} else {
					location.x -= InternalWebGridableContainerFigure.DEAD_ZONE_INSETS_LEFT;
					location.y -= 0;
				}
			}

			if (parent instanceof IGenericPanelLike) {
				location.x = Math.max(0, location.x);
				location.y = Math.max(0, location.y);
			}
		}
	};
	
	/**
	 * Removes the dead zone; inside an IScreen it also removes the panel insets, floored at zero.
	 * The pasting flag is not used.
	 */
	private static final InternalUpdater TOOLBAR_UPDATER = new InternalUpdater() {
		
		@Override
		public void update(Point location, IMFElement element, IMFElement parent, boolean pastingMode) {
			location.x -= InternalWebGridableContainerFigure.DEAD_ZONE_INSETS_LEFT;
			location.y -= InternalWebGridableContainerFigure.DEAD_ZONE_INSETS_TOP;
			if (parent instanceof IScreen) {
				location.x = Math.max(0, location.x - InternalPanelFigure.LEFT_INSETS);
				location.y = Math.max(0, location.y - InternalPanelFigure.TOP_INSETS);
			} 

		}
	};
	
	/**
	 * Serves module-definition references. An IPanel parent removes the panel insets. X then drops
	 * by 30 for an IAction element or by 10 for an IModule element, and Y always drops by 10
	 * before the panel-like clamp.
	 */
	private static final InternalUpdater ACTION_MODULE_UPDATER = new InternalUpdater() {
		
		@Override
		public void update(Point location, IMFElement element, IMFElement parent, boolean pastingMode) {
			if (parent instanceof IPanel) {
				location.x -= InternalPanelFigure.LEFT_INSETS; 
				location.y -= InternalPanelFigure.TOP_INSETS;
			}
			
			if (element instanceof IAction) {
				location.x -= 6 * InternalWebMLFigureConstants.GRID_SPACING;
			} else if (element instanceof IModule) {
				location.x -= InternalWebGridableContainerFigure.DEAD_ZONE_INSETS_LEFT;
			}
			location.y -= 2 * InternalWebMLFigureConstants.GRID_SPACING;
			
			if (parent instanceof IGenericPanelLike) {
				location.x = Math.max(0, location.x);
				location.y = Math.max(0, location.y);
			}
		}
	};
	
	/**
	 * Tests newElem against the types in order and returns the first match, so an element
	 * implementing several of these interfaces gets the earliest strategy. Jobs and service ports
	 * share one strategy, as do pages and screens. Any other type yields null, which makes both
	 * public methods return their input unchanged.
	 */
	private static InternalUpdater getInternalUpdater(final IMFElement newElem) {
		if (newElem instanceof IPackage) {
			return PACKAGE_UPDATER;
		} else if (newElem instanceof IDomainClass) {
			return DOMAIN_CLASS_UPDATER;
		} else if (newElem instanceof IAction) {
			return ACTION_UPDATER;
		} else if (newElem instanceof IPluginComponent) {
			return PLUGIN_COMPONENT_UPDATER;
		} else if (newElem instanceof IJob) {
			return JOB_SERVICE_PORT_UPDATER;
		} else if (newElem instanceof IServicePort) {
			return JOB_SERVICE_PORT_UPDATER;
		} else if (newElem instanceof ILandingEvent) {
			return LANDING_EVENT_UPDATER;
		} else if (newElem instanceof IGenericSystemEvent) {
			return GENERIC_SYSTEM_EVENT_UPDATER;
		} else if (newElem instanceof IAlternative) {
			return ALTERNATIVE_UPDATER;
		} else if (newElem instanceof IArea) {
			return AREA_UPDATER;
		} else if (newElem instanceof IMasterContainer) {
			return MASTER_CONTAINER_UPDATER;
		} else if (newElem instanceof IPage) {
			return PANEL_UPDATER;
		} else if (newElem instanceof IScreen) {
			return PANEL_UPDATER;
		} else if (newElem instanceof IScreenSet) {
			return SCREEN_SET_UPDATER;
		} else if (newElem instanceof IToolbar) {
			return TOOLBAR_UPDATER;
		} else if (newElem instanceof IGenericModuleDefinitionReference) {
			return ACTION_MODULE_UPDATER; 
		}
		return null;
	}

	/**
	 * Holds the coordinate pair that a strategy mutates in place; one is created per public call.
	 */
	private static class Point {
		
		public int x;
		public int y;
		
		public Point(int x, int y) {
			this.x = x;
			this.y = y;
		}

	    @Override
		public boolean equals(Object o) {
	        if (o instanceof Point) {
	            Point p = (Point) o;
	            if (p.x == x && p.y == y) {
	                return true;
	            } else {
	                return false;
	            }
	        } else {
	            return false;
	        }
	    }

	    /**
	     * Evaluates as (x*y) ^ (x+y), because * and + bind tighter than ^. Swapped coordinates
	     * hash alike: (2, 3) and (3, 2) both give 6 ^ 5 = 3.
	     */
	    @Override
		public int hashCode() {
	        return x*y ^ x+y;
	    }

	    @Override
		public String toString() {
	        return new StringBuilder("Point(").append(x).append(", ").append(y).append(")").toString();
	    }
	}

    /**
     * Each implementation mutates location in place; element is the new element and parent is the
     * target after IBag resolution.
     */
    private interface InternalUpdater {
    	void update(Point location, IMFElement element, IMFElement parent, boolean pastingMode);
    }
    
    /**
     * Serves as the base unit for every offset here; changing it rescales all the derived insets
     * below.
     */
    public static final class InternalWebMLFigureConstants {
        public static final int GRID_SPACING = 5;
    }

    public static final class InternalBoundaryElementFigure {
        public static final int DIM = InternalWebMLFigureConstants.GRID_SPACING * 4;
    }

    public static final class InternalViewComponentFigure {
        public static final int TITLE_HEIGHT = InternalWebMLFigureConstants.GRID_SPACING * 4;
        public static final int INTERNAL_CONTENT_MARGIN = InternalWebMLFigureConstants.GRID_SPACING;
    }
    
    public static final class InternalWebGridableContainerFigure {
        /**
         * Sets the dead zone to 10 on the left and 15 at the top.
         */
        public static final int DEAD_ZONE_INSETS_LEFT = InternalWebMLFigureConstants.GRID_SPACING * 2;
        public static final int DEAD_ZONE_INSETS_TOP = InternalWebMLFigureConstants.GRID_SPACING * 3;
    }
    
    public static final class InternalPanelFigure {
    	public static final int TITLE_HEIGHT = InternalViewComponentFigure.TITLE_HEIGHT;
    	public static final int INTERNAL_CONTENT_MARGIN = InternalWebMLFigureConstants.GRID_SPACING;
        /**
         * Evaluates to 10 + 15 = 25.
         */
        public static final int LEFT_INSETS = InternalWebGridableContainerFigure.DEAD_ZONE_INSETS_LEFT + InternalWebMLFigureConstants.GRID_SPACING * 3;
        /**
         * Evaluates to 15 + 20 + 10 = 45.
         */
        public static final int TOP_INSETS = InternalWebGridableContainerFigure.DEAD_ZONE_INSETS_TOP + InternalViewComponentFigure.TITLE_HEIGHT + InternalWebMLFigureConstants.GRID_SPACING * 2;
    }
}
